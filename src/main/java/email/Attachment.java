/*
 * Describes a file to attach, with its MIME disposition and the name recipients see; fromFile is
 * the only public way to build one.
 */
package email;

import java.io.File;

public class Attachment {

    final File file;
    final String disposition;
    final String fileName;

    private Attachment(final File file, final String dispo) {

        // The displayed name defaults to the file's own name, without its directory.
        this(file, dispo, file.getName());
    }

    public static Attachment fromFile(File file) {

        return new Attachment(file, "attachment");
    }

    private Attachment(final File file, final String dispo, final String fileName) {

        super();

        this.file = file;
        this.disposition = dispo;
        this.fileName = fileName;
    }
}
