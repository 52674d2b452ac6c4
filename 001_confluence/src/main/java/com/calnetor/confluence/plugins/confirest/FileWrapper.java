/*
 * Holds a response body that has been read in full as bytes, together with a content type and an
 * encoding, and decodes it to a string on demand. The stream constructors copy the whole stream
 * into memory and close it. They then split a "type; charset=x" content type into the bare type
 * and the charset, which becomes the encoding. create adapts an Apache HttpComponents response to
 * the same constructors. equals and hashCode compare the content bytes, content type and encoding.
 */
package com.calnetor.confluence.plugins.confirest;

import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class FileWrapper implements Serializable
{
    /**
     * A shared instance with no content, returned for a redirect that has no Location.
     */
    public static final FileWrapper EMPTY = new FileWrapper(new byte[0], "UTF-8", "text/html");

    private String encoding;

    byte[] content;

    String contentType;

    public FileWrapper(byte[] content, String encoding, String contentType)
    {
        this.content = content;
        this.encoding = encoding;
        this.contentType = contentType;
    }

    public FileWrapper(InputStream inputStream, String contentType, Header encodingHeader) throws IOException
    {
        this(inputStream, contentType, encodingHeader == null ? null : encodingHeader.getValue());
    }

    public FileWrapper(InputStream inputStream, String contentType, String charset) throws IOException
    {
        try
        {
            // The stream is closed even when reading fails.
            this.content = IOUtils.toByteArray(inputStream);
        }
        finally
        {
            IOUtils.closeQuietly(inputStream);
        }

        this.contentType = contentType;
        this.encoding = (StringUtils.isBlank(charset) ? "UTF-8" : "");

        // For example "text/html; charset=ISO-8859-1" gives contentType "text/html" and encoding
        // "ISO-8859-1". Only the second segment is checked, so a charset placed after another
        // parameter is not picked up.
        if ((contentType != null) && (contentType.contains(";")))
        {
            String[] contentTypeAndEncoding = contentType.split(";");
            // "text/html;" splits into one element, so that content type is kept as given,
            // semicolon included.
            if (contentTypeAndEncoding.length > 1)
            {
                this.contentType = contentTypeAndEncoding[0];
                String charsetParam = contentTypeAndEncoding[1].trim();
                if (charsetParam.startsWith("charset="))
                {
                    this.encoding = charsetParam.substring("charset=".length());
                }
            }
        }
    }

    public FileWrapper(InputStream inputStream, String contentType, String[] headers) throws IOException
    {
        // The first array element is the value used, and a null or empty array yields null.
        this(inputStream, contentType, headers != null && headers.length != 0 ? headers[0] : null);
    }

    public static FileWrapper create(HttpResponse response) throws IOException
    {

        HttpEntity entity = response.getEntity();

        // A missing Content-Type becomes "", and a missing Content-Encoding header arrives as
        // null, which the Header constructor maps to null.
        return new FileWrapper(entity.getContent(), entity.getContentType() == null ? "" : entity.getContentType().getValue(),
                entity.getContentEncoding());
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getContentAsString() throws IOException
    {
        // A blank encoding falls back to UTF-8, and an unknown charset name throws
        // UnsupportedEncodingException.
        String contents = new String(this.content, StringUtils.isBlank(encoding) ? "UTF-8" : encoding);

        // The whole decoded body is logged, but only when debug is on.
        if (ConfiDocLogger.isDebugEnabled())
        {
            ConfiDocLogger.log("Resources contents (encoding=" + (StringUtils.isBlank(encoding) ? "UTF-8" : encoding) + ") : "
                    + contents);
        }
        return contents;
    }

    public byte[] getContentAsRaw()
    {
        // Returns the internal array itself, so changes by the caller alter this wrapper and its
        // hash.
        return content;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        FileWrapper that = (FileWrapper) o;

        if (!Arrays.equals(content, that.content))
        {
            return false;
        }
        if (contentType != null ? !contentType.equals(that.contentType) : that.contentType != null)
        {
            return false;
        }
        if (encoding != null ? !encoding.equals(that.encoding) : that.encoding != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal wrappers hash alike.
        int result = encoding != null ? encoding.hashCode() : 0;
        result = 31 * result + (content != null ? Arrays.hashCode(content) : 0);
        result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
        return result;
    }
}
