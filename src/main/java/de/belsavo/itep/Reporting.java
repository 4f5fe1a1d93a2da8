package de.belsavo.itep;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Class that collects all reporting information.
 *
 */
public class Reporting {
	
	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(Reporting.class.getName());
	
	/**
	 * Variable which holds the timestamp for debug log.
	 */
	private long debugTimestamp = 0L;
	
	/**
	 * Name of the file where the debug log infos are stored.
	 */
	private String debugLogFile = "";
	
	/**
	 * Option if debug-log should be written or not (set by {@link #setupDebugLog(String)}).
	 */
	private boolean writeDebugLog = false;
	
	/**
	 * Initialize the debug log.
	 * @param logFile name and path of the debug log file
	 */
	public void setupDebugLog(final String logFile) {
		this.debugLogFile = logFile;
		this.writeDebugLog = true;
	}
	
	/**
	 * Start the debug timer.
	 */
	public void startDebugTimer() {
		this.debugTimestamp = System.nanoTime();
	}
	
	/**
	 * Stop the debug timer.
	 * @return the duration of the debug timer in nanoseconds
	 */
	private long stopDebugTimer() {
		// The result is only meaningful after startDebugTimer. With the start still 0, it is the
		// raw nanoTime value.
		return System.nanoTime() - this.debugTimestamp;
	}
	
	/**
	 * Writes one line into the debugLogFile in the format
	 * "Nanosec.;memMax;memTotal;memFree;duration;ErrorCode;fctName;parms;outParms"
	 * (memXXX is in Bytes).
	 * @param result the returned integer code of the called ITEP - function
	 * @param methodName the name of the ITEP - function that is called
	 * @param parameters all values of the input parameters
	 * @param resultValues all values of the return and output parameters
	 */
	public void internalLog(final int result, final String methodName, final String parameters, final String resultValues) {
		// Unless setupDebugLog has been called, no line is built and the file is never touched.
		if (!this.writeDebugLog) {
			return;
		}
		
		final String lineSeparator = System.getProperty("line.separator");
		final char logSeperator = ';';
		
		final StringBuilder internalLogBuffer = new StringBuilder();
		
		// The first field is the nanoTime start value. Its origin is arbitrary, so it is useful
		// only for comparing lines from the same JVM, not as a clock time.
		internalLogBuffer.append(this.debugTimestamp);
		internalLogBuffer.append(logSeperator);
		internalLogBuffer.append(Runtime.getRuntime().maxMemory());
		internalLogBuffer.append(logSeperator);
		internalLogBuffer.append(Runtime.getRuntime().totalMemory());
		internalLogBuffer.append(logSeperator);
		internalLogBuffer.append(Runtime.getRuntime().freeMemory());
		internalLogBuffer.append(logSeperator);
		// The duration is taken while the line is being built, so the file write below is not
		// included in it.
		internalLogBuffer.append(this.stopDebugTimer());
		internalLogBuffer.append(logSeperator);
		internalLogBuffer.append(result);
		internalLogBuffer.append(logSeperator);
		internalLogBuffer.append(methodName);
		internalLogBuffer.append(logSeperator);
		internalLogBuffer.append(parameters);
		internalLogBuffer.append(logSeperator);
		internalLogBuffer.append(resultValues);
		internalLogBuffer.append(lineSeparator);
		
		final File debugLog = new File(this.debugLogFile);
		FileWriter debugFileWriter = null;
		try {
			// Append mode: each call opens the file, adds one line and closes it, creating the
			// file if it is missing. I/O errors are only logged and never reach the caller.
			debugFileWriter = new FileWriter(debugLog, true);
			debugFileWriter.write(internalLogBuffer.toString());
			debugFileWriter.flush();
		} catch (final IOException e) {
			LOGGER.severe(e.getMessage());
		} finally {
			// Close errors are caught on their own, so they cannot hide the write error or escape
			// the method.
			try {
				if (debugFileWriter != null) {
					debugFileWriter.close();
				}
			} catch (final Exception e) {
				LOGGER.severe(e.getMessage());
			}
		}
	}

	 /**
	   * Returns a String describing the initialized JITEP instance.<p>
	   * The returned String contains the following information:
	   * <li> JITEP jar version</li> 
	   * <li> JITEP native library version, if used</li> 
	   * <li> Environment variables (if a native library is used): ITEPMINMEM, ITEPMAXMEM, ITEPCLASSPATH, ITEPMAXLEN</li> 
	   * <li> OS version</li> 
	   * <li> JRE version</li> 
	   * <li> JRE home</li> 
	   * <li> Temp directory</li> 
	   * <li> File encoding</li> 
	   * <li> Locale</li>
	   * 
	   * @param itepVersion jitep version
	   * @param itepDllVersion jitep native jitep version, empty string if no native jitep library is used 
	   * @param logProtocol the current logprotocol level
	   * @return description of jitep wrapper
	   */
	  public String infoString(final String itepVersion, final String itepDllVersion, final String logProtocol) {

	    // Same layout as internalLog: every entry ends with the platform line separator.
	    final String lineSeparator = System.getProperty("line.separator");

	    // An empty native version selects the pure-Java output and skips the environment section.
	    // A null value throws.
	    final boolean nativeWrapper = !( itepDllVersion.isEmpty() );
	 
	    // Initial capacity only. The builder grows if the text is longer.
	    final StringBuilder info = new StringBuilder(1000);

	    info.append( "==============================================================================" );
	    info.append( lineSeparator );
	    
	    info.append( "iTEP JAR version      = " );
	    info.append( itepVersion );
	    info.append( lineSeparator );
	    
	    info.append( "iTEP DLL / SO version = " );
	    info.append( nativeWrapper ? itepDllVersion : "<pure java wrapper>" );
	    info.append( lineSeparator );
	    
	    info.append( "itep.logProtocol      = " );
	    info.append( logProtocol );
	    info.append( lineSeparator );
	    
	    if( nativeWrapper ) {
	    	
		    info.append( "------------------------------------------------------------------------------" );
		    info.append( lineSeparator );
		    
		    info.append( "ITEPMINMEM (MB)       = " );
		    info.append( System.getenv( "ITEPMINMEM" ) != null ? System.getenv( "ITEPMINMEM" ) : "<not set>" );
		    info.append( lineSeparator ); 
		    
		    info.append( "ITEPMAXMEM (MB)       = " );
		    info.append( System.getenv( "ITEPMAXMEM" ) != null ? System.getenv( "ITEPMAXMEM" ) : "<not set>" );
		    // Bytes are converted to whole megabytes with truncation, for example 268435456 /
		    // 1048576 = 256.
		    info.append( String.format( " [actually: %d MB]", Long.valueOf( Runtime.getRuntime().maxMemory() / ( 1024 * 1024 ) ) ));
		    info.append( lineSeparator );
		    
		    info.append( "ITEPCLASSPATH         = " );
		    info.append( System.getenv( "ITEPCLASSPATH" ) != null ? System.getenv( "ITEPCLASSPATH" ) : "<not set>" );
		    info.append( lineSeparator );
		    
		    info.append( "ITEPMAXLEN            = " );
		    // The 512 appears only in the fallback text. Nothing here applies it.
		    info.append( System.getenv( "ITEPMAXLEN" ) != null ? System.getenv( "ITEPMAXLEN" ) : "<not set, taking default [512]>" );
		    info.append( lineSeparator );
		    
	    }

	    info.append( "------------------------------------------------------------------------------" );
	    info.append( lineSeparator );
	    
	    info.append( "OS:             " );
	    info.append( System.getProperty( "os.name" ) );
	    info.append( ' ' );
	    info.append( System.getProperty( "os.arch" ) );
	    info.append( ' ' );
	    info.append( System.getProperty( "os.version" ) );
	    info.append( lineSeparator );
	    
	    info.append( "Java version:   " );
	    info.append( System.getProperty( "java.vendor" ) );
	    info.append( ' ' );
	    info.append( System.getProperty( "java.version" ) );
	    info.append( lineSeparator );
	    
	    info.append( "JVM version:    " );
	    info.append( System.getProperty( "java.vm.vendor" ) );
	    info.append( ' ' );
	    info.append( System.getProperty( "java.vm.name" ) );
	    info.append( ' ' );
	    info.append( System.getProperty( "java.vm.version" ) );
	    info.append( lineSeparator );
	    
	    info.append( "Java home:      " );
	    info.append( System.getProperty( "java.home" ) );
	    info.append( lineSeparator );
	    
	    info.append( "Java temp dir:  " );
	    info.append( System.getProperty( "java.io.tmpdir" ) );
	    info.append( lineSeparator );
	    
	    info.append( "File encoding:  " );
	    info.append( System.getProperty( "file.encoding" ) );
	    info.append( lineSeparator );
	    
	    info.append( "Default locale: " );
	    info.append( Locale.getDefault().toString() );
	    info.append( lineSeparator );
	    
	    info.append( "==============================================================================" );
	    info.append( lineSeparator );
	    
	    return info.toString();
	    
	  }
	  
	
	
}
