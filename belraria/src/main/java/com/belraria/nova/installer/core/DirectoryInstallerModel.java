package com.belraria.nova.installer.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InstallerModel for an uncompressed install image opened directly from
 * a directory.
 */
public class DirectoryInstallerModel extends InstallerModel
{
    File rootDir;
    
    public DirectoryInstallerModel(File rootDir) throws IOException {
        // rootDir must be set before parseInstallerDocument, since every lookup resolves names
        // against it.
        this.rootDir = rootDir;
        parseInstallerDocument();
    }
    
    /**
     * Returns -1 to signal that the file does not exist.
     */
    @Override
    long lookForFileSize(String name) throws IOException {
        File file = new File(rootDir.toString() + File.separator + name);
        
        if(file.exists()) {
            return file.length();
        }
        
        return -1;        
    }
    
    @Override
    protected InputStream lookForInputStream(String name) throws IOException {

        // open file where name is concatenated to the top level of the install directory
        File file = new File(rootDir.toString() + File.separator + name);
        // A missing file throws FileNotFoundException here, unlike lookForFileSize, which returns
        // -1.
        return new FileInputStream(file);
    }    
}
