package it.briveto.pisa.proxy.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IOUtil
 * Stream copies; the input is closed in any case, the output once the copy is done
 * (a failed copy leaves it open, so that a servlet can still answer the error).
 */
public class IOUtil {

    public static void copyInputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {
	try {
	    byte[] buffer = new byte[8192];
	    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
		out.write(buffer, 0, read);
	    }
	    out.close();
	} finally {
	    in.close();
	}
    }

    /**
     * @param in The stream to read, as UTF-8 (an absent stream, null, reads as an empty string).
     */
    public static String copyInputStreamToString(InputStream in) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	if (in != null) {
	    copyInputStreamToOutputStream(in, out);
	}
	return out.toString("UTF-8");
    }
}
