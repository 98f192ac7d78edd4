/*
 * Builds a plain http URL from a host and a file name, then copies the response body to a local
 * file when the server answers 200. Any other answer raises an AppException that carries the
 * status code. The connection is always disconnected, on success or failure.
 */
package reutil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Plain HTTP download of a file from a host ("name" or "name:port"). */
public class Downloader
{
    public static URL url(String host, String fileName) throws Exception
    {
        // host and fileName are pasted in as given, with no encoding. A name holding spaces or '#'
        // therefore yields a different or invalid URL.
        return new URL("http://" + host + "/" + fileName);
    }

    /** Downloads host/fileName into localPath; fails unless the server answers 200. */
    public static void download(String host, String fileName, String localPath) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) url(host, fileName).openConnection();
        // Timeouts are in milliseconds: 30 seconds to connect and 120 seconds between reads.
        c.setConnectTimeout(30000);
        c.setReadTimeout(120000);
        try
        {
            // getResponseCode sends the request. Any code but 200, including other 2xx codes, is
            // refused before any local file is touched.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new AppException("No se pudo descargar " + fileName + ": HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream())
            {
                // REPLACE_EXISTING overwrites an old file. A read failure part way through can
                // leave a partial file at localPath.
                Files.copy(in, new File(localPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        finally
        {
            c.disconnect();
        }
    }
}
