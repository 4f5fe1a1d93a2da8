/*
 * Describes the input of a run in one of three forms, and format records which one. The ZIP
 * constructor fills zip and destinationZip. The Either constructor fills reportXml for a left
 * value or mainProtocol for a right value, plus directoryForProtocols. All fields are final; the
 * ones that do not belong to the chosen form hold none.
 */
package de.belsavo.itep;

import de.belsavo.util.functional.Either;
import de.belsavo.util.functional.Option;

import java.io.File;

public class InitialPaths {
    enum InputFormat {ZIP, REPORT, MAIN_PROTOCOL}

    public final Option<File> zip;
    public final Option<File> reportXml;
    public final Option<File> mainProtocol;
    public final Option<File> destinationZip;
    public final Option<File> directoryForProtocols;
    public final InputFormat format;

    public InitialPaths(File zip, File destinationZip) {
        this.zip = Option.some(zip);
        this.destinationZip = Option.some(destinationZip);
        reportXml = Option.none();
        mainProtocol = Option.none();
        directoryForProtocols = Option.none();
        format = InputFormat.ZIP;
    }

    public InitialPaths(Either<File, File> reportOrMainProtocol, File directoryForProtocols) {
        reportXml = reportOrMainProtocol.leftOption();
        mainProtocol = reportOrMainProtocol.rightOption();
        this.directoryForProtocols = Option.some(directoryForProtocols);
        zip = Option.none();
        destinationZip = Option.none();
        // The format mirrors the side of the Either that holds the file: left means REPORT, right
        // means MAIN_PROTOCOL.
        if (reportOrMainProtocol.isLeft()) {
            format = InputFormat.REPORT;
        } else {
            format = InputFormat.MAIN_PROTOCOL;
        }
    }
}
