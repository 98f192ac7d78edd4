package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SqlFormat;
import reutil.Util;
import reutil.ZIP;

/**
 * Guarda y lee contenidos comprimidos con ZIP en las tablas ArchivoConFolios,
 * ArchivoLibro, ArchivoDTEGenerado y ArchivoDTERecibido.
 */
public class ArchiveStore {
	/**
	 * Guarda el contenido como un archivo ZIP en la tabla ArchivoConFolios
	 */
	static void saveConFolios(DbSession session, int idDoc, byte[] cont) throws Exception {
		// Compressed bytes go into the SQL text as a hex X'...' literal.
		String conZip = Util.toHex(ZIP.compress(cont));
		// Every call inserts a new row, so saving twice for one idDoc leaves two rows. The loaders
		// read only the first row returned.
		int idArchivoConFolio = DbHelper.nextId(session, "ArchivoConFolios");
		String insert = "INSERT INTO ArchivoConFolios " + "(id, idConFolios, cont) VALUES (" + idArchivoConFolio + ", "
				+ idDoc + ", X'" + conZip + "')";
		DbHelper.executeUpdate(session, insert);
	}

	/**
	 * Guarda un objeto byte[] en la base de datos como un ZIP del libro de ventas
	 */
	static void saveLibroVenta(DbSession session, int idDoc, byte[] cont) throws Exception {
		String conZip = Util.toHex(ZIP.compress(cont));
		// All four book kinds share ArchivoLibro. Which id column is filled (idLibroV, idLibroC,
		// idLibroG or idLibroBol) tells them apart.
		int idArchivoLibro = DbHelper.nextId(session, "ArchivoLibro");
		String insert = "INSERT INTO ArchivoLibro " + "(id, idLibroV, cont) VALUES (" + idArchivoLibro + ", " + idDoc
				+ ", X'" + conZip + "')";
		DbHelper.executeUpdate(session, insert);
	}

	/**
	 * Guarda un objeto byte[] en la base de datos como un ZIP del libro de compras
	 */
	static void saveLibroCompra(DbSession session, int idDoc, byte[] cont) throws Exception {
		String conZip = Util.toHex(ZIP.compress(cont));
		int idArchivoLibro = DbHelper.nextId(session, "ArchivoLibro");
		String insert = "INSERT INTO ArchivoLibro " + "(id, idLibroC, cont) VALUES (" + idArchivoLibro + ", " + idDoc
				+ ", X'" + conZip + "')";
		DbHelper.executeUpdate(session, insert);
	}

	/**
	 * Guarda un objeto byte[] en la base de datos como un ZIP de LibroGuias
	 */
	static void saveLibroGuias(DbSession session, int idDoc, byte[] cont) throws Exception {
		String conZip = Util.toHex(ZIP.compress(cont));
		int idArchivoLibro = DbHelper.nextId(session, "ArchivoLibro");
		String insert = "INSERT INTO ArchivoLibro " + "(id, idLibroG, cont) VALUES (" + idArchivoLibro + ", " + idDoc
				+ ", X'" + conZip + "')";
		DbHelper.executeUpdate(session, insert);
	}

	/**
	 * Guarda un objeto byte[] en la base de datos como un ZIP del libro de boletas
	 */
	static void saveLibroBoletas(DbSession session, int idDoc, byte[] cont) throws Exception {
		String conZip = Util.toHex(ZIP.compress(cont));
		int idArchivoLibro = DbHelper.nextId(session, "ArchivoLibro");
		String insert = "INSERT INTO ArchivoLibro " + "(id, idLibroBol, cont) VALUES (" + idArchivoLibro + ", "
				+ idDoc + ", X'" + conZip + "')";
		DbHelper.executeUpdate(session, insert);
	}

	/**
	 * Guarda el contenido como un archivo ZIP en la tabla ArchivoDTEGenerado
	 * Si ya hay un ZIP para el documento guardado, simplemente actualiza su contenido.
	 */
	static void saveDteGeneradoVenta(DbSession session, int idDoc, byte[] cont) throws Exception {
		// Sales DTEs are inserted or overwritten by idDocV. The purchase variant below always
		// inserts.
		if (DbHelper.exists(session, "SELECT id FROM ArchivoDTEGenerado WHERE idDocV=" + idDoc)) {
			updateDteGeneradoVenta(session, idDoc, cont);
		} else {
			String conZip = Util.toHex(ZIP.compress(cont));
			int idArchivoConFolio = DbHelper.nextId(session, "ArchivoDTEGenerado");
			String insert = "INSERT INTO ArchivoDTEGenerado " + "(id, idDocV, cont) VALUES (" + idArchivoConFolio
					+ ", " + idDoc + ", X'" + conZip + "')";
			DbHelper.executeUpdate(session, insert);
		}
	}

	/**
	 * Actualiza el ZIP de la tabla ArchivoDTEGenerado para un idDoc dado
	 */
	static void updateDteGeneradoVenta(DbSession session, int idDoc, byte[] cont) throws Exception {
		String conZip = Util.toHex(ZIP.compress(cont));
		// Overwrites cont on every row with this idDocV.
		String update = "UPDATE ArchivoDTEGenerado SET cont=X'" + conZip + "' WHERE idDocV=" + idDoc;
		DbHelper.executeUpdate(session, update);
	}

	/**
	 * Guarda el contenido como un archivo ZIP en la tabla ArchivoDTEGenerado
	 * para un documento de compra
	 */
	static void saveDteGeneradoCompra(DbSession session, int idDoc, byte[] cont) throws Exception {
		String conZip = Util.toHex(ZIP.compress(cont));
		int idArchivoConFolio = DbHelper.nextId(session, "ArchivoDTEGenerado");
		String insert = "INSERT INTO ArchivoDTEGenerado " + "(id, idDocC, cont) VALUES (" + idArchivoConFolio + ", "
				+ idDoc + ", X'" + conZip + "')";
		DbHelper.executeUpdate(session, insert);
	}

	/**
	 * Verifica si hay un ZIP almacenado para este ID de documento VENTA en la tabla ArchivoDTERecibido
	 */
	static boolean existsDteRecibidoVenta(DbSession session, int idDocV) throws SQLException {
		// The statement is closed on both return paths. Closing it also closes its ResultSet under
		// JDBC.
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT idDocV FROM ArchivoDTERecibido WHERE idDocV=" + idDocV);
		if (rs.next()) {
			st.close();
			return true;
		}
		st.close();
		return false;
	}

	/**
	 * Verifica si hay un ZIP almacenado para este ID de documento COMPRA en la tabla ArchivoDTERecibido
	 */
	static boolean existsDteRecibidoCompra(DbSession session, int idDocC) throws SQLException {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT idDocC FROM ArchivoDTERecibido WHERE idDocC=" + idDocC);
		if (rs.next()) {
			st.close();
			return true;
		}
		st.close();
		return false;
	}

	/**
	 * Verifica si hay un ZIP almacenado para este ID de libro de VENTA
	 */
	static boolean existsLibroVenta(DbSession session, int idLibroV) throws SQLException {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT id FROM ArchivoLibro WHERE idLibroV=" + idLibroV);
		if (rs.next()) {
			st.close();
			return true;
		}
		st.close();
		return false;
	}

	/**
	 * Verifica si hay un ZIP almacenado para este ID de libro de COMPRA
	 */
	static boolean existsLibroCompra(DbSession session, int idLibroC) throws SQLException {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT id FROM ArchivoLibro WHERE idLibroC=" + idLibroC);
		if (rs.next()) {
			st.close();
			return true;
		}
		st.close();
		return false;
	}

	/**
	 * Devuelve el contenido descomprimido de la tabla ArchivoConFolios que
	 * corresponde al ID de ConFolios
	 */
	static byte[] loadConFolios(DbSession session, int idDocV) throws Exception {
		return loadConFolios(session, idDocV, false);
	}

	/**
	 * Devuelve el contenido descomprimido de la tabla ArchivoConFolios que
	 * corresponde al ID de ConFolios. Si agregarHeaderXML es verdadero,
	 * el resultado llevará al principio <?xml version="1.0" encoding="ISO-8859-1"?>
	 */
	static byte[] loadConFolios(DbSession session, int idDocV, boolean agregarHeaderXML) throws Exception {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT cont FROM ArchivoConFolios WHERE idConFolios=" + idDocV);
		// Returns null when nothing is stored, so callers must handle null.
		if (!rs.next()) {
			st.close();
			return null;
		}
		// The bytes must be read before st.close(), which closes the ResultSet. Decompression can
		// then run after the close.
		byte[] conZip = rs.getBytes("cont");
		st.close();
		byte[] res = ZIP.decompress(conZip);
		if (agregarHeaderXML)
			res = addXmlHeader(res, "ISO-8859-1");
		return res;
	}

	/**
	 * Devuelve el contenido descomprimido de la tabla ArchivoDTEGenerado que
	 * corresponde al ID del documento de Venta
	 */
	static byte[] loadDteGeneradoVenta(DbSession session, int idDocV) throws Exception {
		return loadDteGeneradoVenta(session, idDocV, false);
	}

	/**
	 * Devuelve el contenido descomprimido de la tabla ArchivoDTEGenerado que
	 * corresponde al ID del documento de Venta. Si agregarHeaderXML es verdadero,
	 * el resultado llevará al principio <?xml version="1.0" encoding="ISO-8859-1"?>
	 */
	static byte[] loadDteGeneradoVenta(DbSession session, int idDocV, boolean agregarHeaderXML) throws Exception {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT cont FROM ArchivoDTEGenerado WHERE idDocV=" + idDocV);
		if (!rs.next()) {
			st.close();
			return null;
		}
		byte[] conZip = rs.getBytes("cont");
		st.close();
		byte[] res = ZIP.decompress(conZip);
		if (agregarHeaderXML)
			res = addXmlHeader(res, "ISO-8859-1");
		return res;
	}

	/**
	 * Agrega el encabezado XML al contenido dado
	 */
	static byte[] addXmlHeader(byte[] cont, String contEnc) throws Exception {
		// The declaration is encoded in the charset it names. cont is copied as is, so it must
		// already be in that charset. For "ISO-8859-1" the prefix is 44 bytes including the
		// newline, giving a result of 44 + cont.length.
		byte[] enc = ("<?xml version=\"1.0\" encoding=\"" + contEnc + "\"?>\n").getBytes(contEnc);
		byte[] resultado = new byte[enc.length + cont.length];
		for (int x = 0; x < enc.length; x++)
			resultado[x] = enc[x];
		for (int x = 0; x < cont.length; x++)
			resultado[x + enc.length] = cont[x];
		return resultado;
	}

	/**
	 * Devuelve el contenido descomprimido de la tabla ArchivoDTEGenerado que
	 * corresponde al ID del documento de Compra. Si agregarHeaderXML es verdadero,
	 * el resultado llevará al principio <?xml version="1.0" encoding="ISO-8859-1"?>
	 */
	static byte[] loadDteGeneradoCompra(DbSession session, int idDocC, boolean agregarHeaderXML) throws Exception {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT cont FROM ArchivoDTEGenerado WHERE idDocC=" + idDocC);
		if (!rs.next()) {
			st.close();
			return null;
		}
		byte[] conZip = rs.getBytes("cont");
		st.close();
		byte[] res = ZIP.decompress(conZip);
		if (agregarHeaderXML)
			res = addXmlHeader(res, "ISO-8859-1");
		return res;
	}

	/**
	 * Guarda un objeto byte[] en la base de datos como un ZIP
	 * Guarda una Casi como XML del documento ven especificado
	 */
	static void saveDteRecibidoVenta(DbSession session, int idCasi, int idDocV, byte[] docxml, String firma)
			throws Exception {
		System.out.println("se está guardando esto:\n*******************\n\n" + new String(docxml, "ISO-8859-1"));
		String conZip = Util.toHex(ZIP.compress(docxml));
		int idArchivoCasi = DbHelper.nextId(session, "ArchivoDTERecibido");
		// se duplican las comillas simples para que la firma no rompa la sentencia SQL
		String firmaSql = firma == null ? "NULL" : "'" + firma.replace("'", "''") + "'";
		String insert = "INSERT INTO ArchivoDTERecibido "
				+ "(id, idCasiDTE, idDocV, cont, firma) VALUES (" + idArchivoCasi + ", "
				+ idCasi + ", " + SqlFormat.idOrNull((long) idDocV) + ", X'" + conZip + "', " + firmaSql + ")";
		DbHelper.executeUpdate(session, insert);
	}

	/**
	 * Guarda un objeto byte[] en la base de datos como un ZIP
	 * Guarda una Casi como XML del documento compra especificado
	 */
	static void saveDteRecibidoCompra(DbSession session, int idCasi, int idDocC, byte[] docxml, String firma)
			throws Exception {
		System.out.println("se está guardando esto:\n*******************\n\n" + new String(docxml, "ISO-8859-1"));
		String conZip = Util.toHex(ZIP.compress(docxml));
		int idArchivoCasi = DbHelper.nextId(session, "ArchivoDTERecibido");
		// se duplican las comillas simples para que la firma no rompa la sentencia SQL
		String firmaSql = firma == null ? "NULL" : "'" + firma.replace("'", "''") + "'";
		String insert = "INSERT INTO ArchivoDTERecibido "
				+ "(id, idCasiDTE, idDocC, cont, firma) VALUES (" + idArchivoCasi + ", "
				+ idCasi + ", " + SqlFormat.idOrNull((long) idDocC) + ", X'" + conZip + "', " + firmaSql + ")";
		DbHelper.executeUpdate(session, insert);
	}

	/**
	 * Devuelve el contenido descomprimido de la tabla ArchivoDTERecibido que
	 * corresponde al ID del documento de Venta. Si agregarHeaderXML es verdadero,
	 * el resultado llevará al principio <?xml version="1.0" encoding="ISO-8859-1"?>
	 */
	static byte[] loadDteRecibidoVenta(DbSession session, int idDocV, boolean agregarHeaderXML) throws Exception {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT cont FROM ArchivoDTERecibido WHERE idDocV=" + idDocV);
		if (!rs.next()) {
			st.close();
			return null;
		}
		byte[] conZip = rs.getBytes("cont");
		st.close();
		byte[] res = ZIP.decompress(conZip);
		if (agregarHeaderXML)
			res = addXmlHeader(res, "ISO-8859-1");
		return res;
	}

	/**
	 * Devuelve, dentro de una transacción, el contenido de la tabla ArchivoDTERecibido
	 * que corresponde al ID de la casi, con el encabezado
	 * <?xml version="1.0" encoding="ISO-8859-1"?> al principio
	 */
	public byte[] fetchDteRecibidoCasiXml(DbSession session, int idDoc) throws AppException {
		// idDoc is looked up as idCasiDTE, and the header is always added. Any failure, including
		// a missing row's later use, rolls back through rollbackAndWrap and is rethrown wrapped.
		try {
			DbHelper.beginTransaction(session);
			byte[] sii = loadDteRecibidoCasi(session, idDoc, true);
			DbHelper.commit(session);
			return sii;
		} catch (Exception ex) {
			throw DbHelper.rollbackAndWrap(session, ex);
		}
	}

	/**
	 * Devuelve el contenido descomprimido de la tabla ArchivoDTERecibido que
	 * corresponde al ID del documento de compra, sin encabezado XML
	 */
	static byte[] loadDteRecibidoCompra(DbSession session, int idDocC) throws Exception {
		// Returns the content without the XML header.
		return loadDteRecibidoCompra(session, idDocC, false);
	}

	/**
	 * Devuelve el contenido descomprimido de la tabla ArchivoDTERecibido que
	 * corresponde al ID del documento de compra. Si agregarHeaderXML es verdadero,
	 * el resultado llevará al principio <?xml version="1.0" encoding="ISO-8859-1"?>
	 */
	static byte[] loadDteRecibidoCompra(DbSession session, int idDocC, boolean agregarHeaderXML) throws Exception {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT cont FROM ArchivoDTERecibido WHERE idDocC=" + idDocC);
		if (!rs.next()) {
			st.close();
			return null;
		}
		byte[] conZip = rs.getBytes("cont");
		st.close();
		byte[] res = ZIP.decompress(conZip);
		if (agregarHeaderXML)
			res = addXmlHeader(res, "ISO-8859-1");
		return res;
	}

	/**
	 * Devuelve el contenido descomprimido de la tabla ArchivoDTERecibido que
	 * corresponde al ID de la casi de este documento, sin encabezado XML
	 */
	static byte[] loadDteRecibidoCasi(DbSession session, int idCasi) throws Exception {
		return loadDteRecibidoCasi(session, idCasi, false);
	}

	/**
	 * Devuelve el contenido descomprimido de la tabla ArchivoDTERecibido que
	 * corresponde al ID de la casi de este documento. Si agregarHeaderXML es verdadero,
	 * el resultado llevará al principio <?xml version="1.0" encoding="ISO-8859-1"?>
	 */
	static byte[] loadDteRecibidoCasi(DbSession session, int idCasi, boolean agregarHeaderXML) throws Exception {
		Statement st = DbHelper.createStatement(session);
		// Looks up by casi id, not by document id, and returns only the first matching row.
		ResultSet rs = st.executeQuery("SELECT cont FROM ArchivoDTERecibido WHERE idCasiDTE=" + idCasi);
		if (!rs.next()) {
			st.close();
			return null;
		}
		byte[] conZip = rs.getBytes("cont");
		st.close();
		byte[] res = ZIP.decompress(conZip);
		if (agregarHeaderXML)
			res = addXmlHeader(res, "ISO-8859-1");
		return res;
	}

	/**
	 * Devuelve el contenido descomprimido del libro de ventas
	 */
	static byte[] loadLibroVenta(DbSession session, int idLibroV) throws Exception {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT cont FROM ArchivoLibro WHERE idLibroV=" + idLibroV);
		if (!rs.next()) {
			st.close();
			return null;
		}
		// Here decompression happens before the close. Either order works because the bytes are
		// already out of the ResultSet.
		byte[] libro = ZIP.decompress(rs.getBytes("cont"));
		st.close();
		return libro;
	}

	/**
	 * Devuelve el contenido descomprimido del libro de compras
	 */
	static byte[] loadLibroCompra(DbSession session, int idLibroC) throws Exception {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT cont FROM ArchivoLibro WHERE idLibroC=" + idLibroC);
		if (!rs.next()) {
			st.close();
			return null;
		}
		byte[] libro = ZIP.decompress(rs.getBytes("cont"));
		st.close();
		return libro;
	}

	/**
	 * Devuelve el contenido descomprimido del libro de guías
	 */
	static byte[] loadLibroGuias(DbSession session, int idLibroG) throws Exception {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT cont FROM ArchivoLibro WHERE idLibroG=" + idLibroG);
		if (!rs.next()) {
			st.close();
			return null;
		}
		byte[] libro = ZIP.decompress(rs.getBytes("cont"));
		st.close();
		return libro;
	}

	/**
	 * Devuelve el contenido descomprimido del libro de boletas
	 */
	static byte[] loadLibroBoletas(DbSession session, int idLibroBol) throws Exception {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT cont FROM ArchivoLibro WHERE idLibroBol=" + idLibroBol);
		if (!rs.next()) {
			st.close();
			return null;
		}
		byte[] libro = ZIP.decompress(rs.getBytes("cont"));
		st.close();
		return libro;
	}

	/**
	 * The generated DTE XML of the sales document of that number and type, with the XML header;
	 * null when the document or its file is not there.
	 */
	public byte[] getDocumentFile(DbSession session, long numero, int tipo) throws AppException {
		try {
			DbHelper.beginRead(session);
			reutil.Permisos.check(session, 0);
			int idDocV = DteImporter.queryDocumentId(session, numero, tipo);
			byte[] xml = idDocV == -1 ? null : loadDteGeneradoVenta(session, idDocV, true);
			DbHelper.endRead(session);
			return xml;
		} catch (Exception ex) {
			throw DbHelper.wrapError(session, ex);
		}
	}
}
