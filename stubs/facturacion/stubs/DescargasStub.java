/*
 * Stand-in for the download host of the e-invoicers' e-mail list (ActualizadorEmailsAuto through
 * reutil.Downloader, host in Configuracion.hostDescargas): a loopback HTTP server that answers
 * GET /<name> with the file of that name in its folder, and 404 when there is none. listaEmails
 * writes a list there as the job reads it: emails_<dd-mm-yyyy>_.zip holding emails_<dd-mm-yyyy>.csv,
 * fields separated by ';', the RUT first and the exchange e-mail fifth.
 * Start: java -cp <classes>:<test-classes>:<deps> facturacion.stubs.DescargasStub <port> [folder]
 * (the folder, "descargas" by default, gets today's list of 60001 taxpayers when it has none).
 */
package facturacion.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import reutil.Util;

public class DescargasStub {

    /** Serves the files of the folder on the port of this machine. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File f = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Writes the day's list of n taxpayers (RUTs from 1.000.000 up) into the folder. */
    public static File listaEmails(File folder, LocalDate day, int n) throws IOException {
        String dia = day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        File zip = new File(folder, "emails_" + dia + "_.zip");
        StringBuilder csv = new StringBuilder("RUT;RAZON SOCIAL;NUMERO RESOLUCION;FECHA RESOLUCION;MAIL INTERCAMBIO\n");
        for (int i = 0; i < n; i++) {
            int rut = 1000000 + i;
            csv.append(rut).append('-').append(Util.checkDigit("" + rut)).append(";Contribuyente ").append(i)
                    .append(";80;01-01-2014;dte").append(rut).append("@correo.example\n");
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("emails_" + dia + ".csv"));
            out.write(csv.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.closeEntry();
        }
        return zip;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args.length > 1 ? args[1] : "descargas");
        folder.mkdirs();
        File today = new File(folder, "emails_" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + "_.zip");
        if (!today.exists()) {
            listaEmails(folder, LocalDate.now(), 60001);
        }
        start(port, folder);
        System.out.println("sirviendo " + folder.getAbsolutePath() + " en http://127.0.0.1:" + port + "/ (hostDescargas=127.0.0.1:" + port + ")");
    }
}
