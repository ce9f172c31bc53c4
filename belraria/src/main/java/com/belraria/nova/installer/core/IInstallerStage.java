/*
 * One installer step, run once, that can fail with I/O or Novacom errors.
 */
package com.belraria.nova.installer.core;

import com.belraria.novacom.NovacomException;

import java.io.IOException;

public interface IInstallerStage
{
    void run() throws IOException, NovacomException;
    String toString();
}
