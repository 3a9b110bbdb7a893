/*
 * Turns the bytes of a stream into a data URL of the form data:<type>;base64,<payload>.
 */
package com.quatatia.confluence.kb.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class AttachmentUtils {
    private static final Logger logger = Logger.getLogger(AttachmentUtils.class);

    public static String attachmentUrlBase64Code(InputStream is, String contentType) {

        // Stays empty if reading fails, so an empty result means failure; an empty stream still
        // gives a data URL with no payload.
        String attachmentUrl = "";
        byte[] bytes;
        try {
            // Reads the stream to its end but does not close it; closing is left to the caller.
            bytes = IOUtils.toByteArray(is);
            String encodedFile = Base64.encodeBase64String(bytes);
            attachmentUrl = "data:" + contentType + ";base64," + encodedFile;
        } catch (UnsupportedEncodingException e) {
            logger.debug("Unsupported encoding... ", e);
        } catch (IOException e) {
            logger.debug("Can't read the file", e);
        }
        return attachmentUrl;
    }
}
