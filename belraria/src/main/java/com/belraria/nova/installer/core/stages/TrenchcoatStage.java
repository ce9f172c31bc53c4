/*
 * Sets the device clock to the host's current GMT time and appends TZ=GMT to the device profile.
 * It then starts trenchcoat and feeds it the model's XML followed by the model's files, in order,
 * on its input. Meanwhile a reader thread forwards trenchcoat's output to the progress job and
 * keeps the last FATAL and ERROR lines. A SocketException while sending becomes a
 * TrenchcoatException carrying that captured line. After trenchcoat exits, a generated script
 * force-unmounts any leftover tcmnt mount points. A trenchcoat failure is reported ahead of a
 * cleanup failure.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.nova.installer.core.TrenchcoatModel;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

public class TrenchcoatStage extends BaseStage implements
		IInstallerStage
{
	public static final String TRENCHCOAT_PATH = "/sbin/trenchcoat";
	public static final String TRENCHCOAT_POSTFLASH_PATH = "/sbin/tcpostflash.sh";
	public static final String DATE_PATH = "/bin/date";
	
	private final TrenchcoatModel model;
	
	public TrenchcoatStage(TrenchcoatModel model, INovacomDevice device)
	{
		super(device);
		this.model = model;
	}
	
	public String toString()
	{
		return "Trenchcoat";
	}
	
	public void run() throws IOException, NovacomException
	{
		progress = getProgressHandler();

		// The pattern gives month, day, hour, minute, then four-digit year, which is the order
		// /bin/date takes when setting the clock.
		DateFormat dateFormat = new SimpleDateFormat("MMddHHmmyyyy");
		// The time is formatted in GMT to match the TZ=GMT line added to /etc/profile, so the
		// device clock reads as the host's current time.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar now = Calendar.getInstance();
		
        //now make sure TZ is perminent
        StringBuffer script = new StringBuffer("#!/bin/sh\n/bin/echo 'TZ=GMT' >> /etc/profile");
        script.append("\nexit 0\n");
        // The line is appended on every run, so repeated runs add duplicate TZ=GMT lines to
        // /etc/profile.
        INovacomStream stream = device.runScript(script.toString(), "/tmp/settz.sh");
        stream.waitForReturnCode();
        stream.close();
		
		stream = device.runProgram(DATE_PATH, new String[]{dateFormat.format(now.getTime())});
		stream.waitForReturnCode(); // we have to wait
		stream.close();
		
		jobId = progress.startJob("Trenchcoat", 100);
		progress.commentOnJob(jobId, "Starting " + TRENCHCOAT_PATH);
		
		stream = device.runProgram(TRENCHCOAT_PATH, null);
		// The reader is started before anything is written, so trenchcoat's output is consumed
		// while the XML and files are sent. Its priority is raised only after start.
		TrenchcoatReaderThread readerThread = new TrenchcoatReaderThread(stream, jobId);
		readerThread.start();
		readerThread.setPriority(Thread.MAX_PRIORITY);
		
		progress.commentOnJob(jobId, "Starting Stream Reader");
		
		try {
			// The XML is followed by a newline and also printed to the host's standard output
			// before it is sent.
			StringBuffer xml = new StringBuffer(model.toXMLString());
			xml.append("\n");
			System.out.print(xml.toString());
			
			stream.write(xml.toString().getBytes("US-ASCII"));
			stream.flush();
			
			progress.commentOnJob(jobId, "Wrote XML Configuration Data");
			
			// The files are sent after the XML, one after another, in the order getFilesInOrder
			// returns. try-with-resources closes each input file even if a write fails.
			String[] files = model.getFilesInOrder();
			
			for (int i = 0; i < files.length; i++) {
				progress.commentOnJob(jobId, "Sending File: " + files[i]);
				try (InputStream file = model.getInstallerModel().getInputStream(files[i])) {
					long bytes = stream.write(file);
					progress.commentOnJob(jobId, "Sent " + bytes + " bytes");
				}
			}
			
		} catch (TransformerException e) {
			// Each catch closes the stream before rethrowing. The TransformerException is wrapped
			// in an IOException that keeps its stack trace.
			stream.close();
			IOException tmp = new IOException("Unable to transform model back to XML: " + e.getMessage());
			tmp.setStackTrace(e.getStackTrace());
			throw tmp;
		} catch (SocketException se) {
			// The trenchcoat command probably put an error message in the stdout of the script. We should pass
			// that on to the caller as the error so that it is displayed in the failure dialog, once
			// the reader has read it to the end.
			try {
				// Joining first lets the reader collect any FATAL or ERROR line before
				// errorMessage is read. If the join is interrupted, the message may be the
				// fallback text.
				readerThread.join();
			} catch (InterruptedException e) {
			}
			stream.close();
			throw new TrenchcoatException(-1, NovacomException.EXIT_TRENCHCOAT, readerThread.errorMessage());
		} catch (IOException e) {
			stream.close();
			throw e;
		}
		
		try {
			progress.commentOnJob(jobId, "Waiting....");
			// The join makes sure all trenchcoat output has been turned into comments before its
			// exit code is collected.
			readerThread.join();
			progress.commentOnJob(jobId, "Finished!");
		} catch (InterruptedException e) {
			throw new IOException("Reader thread never completed.");
		}
		
		int trenchcoatReturn = stream.waitForReturnCode();
		stream.close();
	
		//check and cleanup mount points
		script = new StringBuffer("#!/bin/sh\n");
		// The script lists mount points whose /proc/mounts line contains tcmnt into
		// /tmp/mtpts.txt, then counts them. Zero mounts exits 0.
		script.append("/bin/cat /proc/mounts | /bin/grep tcmnt | /usr/bin/awk '{print $2}' > /tmp/mtpts.txt\n");
		script.append("nummounts=`/usr/bin/wc -l /tmp/mtpts.txt | /usr/bin/awk '{print $1}'`\n");
		script.append("if [ $nummounts -gt 0 ]\n");
		script.append("then\n");
		script.append("for mtpt in `/bin/cat /tmp/mtpts.txt`\n");
		script.append("do\n");
		// Processes holding each mount point are killed so the umount after it can succeed.
		script.append("/usr/bin/fuser -k $mtpt\n");
		script.append("/bin/umount $mtpt\n");
		script.append("done\n");
		// After unmounting, LVM volume groups are deactivated. The script then exits 1 to report
		// that leftover mounts had to be cleaned up.
		script.append("/usr/sbin/lvm.static vgchange -an\n");
		script.append("exit 1\n");
		script.append("else\n");
		script.append("exit 0\n");
		script.append("fi\n");
		
		stream = device.putFile("/tmp/ckmounts.sh");
		stream.write(script.toString().getBytes("US-ASCII"));
		stream.closeInput();
		stream.closeOutput();
		stream.waitForReturnCode();
		stream.close();
		
		// The script runs before either exit code is checked, so cleanup also happens when
		// trenchcoat fails.
		stream = device.runProgram("/bin/sh", new String[]{"-c /tmp/ckmounts.sh"});
		int ckResult = stream.waitForReturnCode();
		stream.close();
		
		// The exit code is offset by trenchcoat's own code; for example, a return of 3 gives
		// EXIT_TRENCHCOAT + 3.
		if (trenchcoatReturn != 0) {
			throw new NovacomException(
					trenchcoatReturn,
					NovacomException.EXIT_TRENCHCOAT + trenchcoatReturn,
					"Trenchcoat returned failure error code "
							+ trenchcoatReturn);
		}
		
		// A non-zero value means leftover tcmnt mounts were found (exit 1) or the script itself
		// failed.
		if (ckResult != 0 ) {
			throw new NovacomException(
					ckResult,
					NovacomException.EXIT_MOUNT_ERR,
					"Trenchcoat failed to unmount all partitions, error code "
							+ ckResult);
			
		}
		
		progress.endJob(jobId);
	}
	
	/**
	 * Reads trenchcoat's output until an empty line. The last <FATAL> and last <ERROR> lines are
	 * kept trimmed for errorMessage. Any exception is logged and ends the thread.
	 */
	protected class TrenchcoatReaderThread extends StreamReaderThread {
		
		String fatal = null, error = null;
		
		public TrenchcoatReaderThread(INovacomStream stream, Object jobId) {
			super(stream, jobId, null);
		}
		
		public void run() {
			Logger log = LoggerUtils.getInstance().getLogger("StreamReaderThread");
			
			try {
				while (true) {
					String line = stream.readLine();

					if (line.compareTo("") == 0) {
						return;
					}
					
					// FATAL is checked first, so a line holding both tags counts as fatal. A later
					// match overwrites an earlier one.
					if(line.contains("<FATAL>")) {
						fatal = line.trim();
					} else if (line.contains("<ERROR>")) {
						error = line.trim();
					}
					
					// Every line, tagged or not, goes to the outer stage's progress reporter under
					// the job id given to the constructor.
					TrenchcoatStage.this.progress.commentOnJob(jobId, line);
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.log(Level.WARNING, "", e);
			}
		}
		
		/**
		 * FATAL takes priority over ERROR, and the fixed text is used when neither tag appeared.
		 */
		String errorMessage() {
			if (fatal != null) {
				return fatal;
			} else if (error != null) {
				return error;
			} else {
				return "Unknown trenchcoat error";
			}
		}
		
	}
	
	/**
	 * A non-static inner class, so an instance can only be created with an enclosing
	 * TrenchcoatStage. toString prefixes the stored error message.
	 */
	public class TrenchcoatException extends NovacomException {

		private static final long serialVersionUID = 1L;
		
		public TrenchcoatException(int errorCode, int exitCode,
				String errorMsg) {
			super(errorCode, exitCode, errorMsg);
		}
		
		public String toString() {
			return "Trenchcoat error: " + getErrorMessage();
		}
	}
}
