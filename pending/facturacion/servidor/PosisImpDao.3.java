package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Lee y guarda las configuraciones de impresión (tablas PosisImp* y sus detalles).
 *
 * @see facturacion.ent.PrintLayout
 */
public class PosisImpDao {

    /**
     * Reads the GR print layout. Unlike the public methods, it opens no read bracket and checks no
     * permission, so the caller must have the session ready. Only the first row of PosisImpGR is
     * used. If the table is empty, the first getter throws SQLException because the cursor is not
     * on a row.
     */
    static facturacion.ent.GrLayout loadGrLayout(reutil.DbSession session) throws SQLException {
        Statement cmd = reutil.DbHelper.getConnection(session).createStatement();
        ResultSet dr;

        dr = cmd.executeQuery("SELECT * FROM PosisImpGR");

        dr.next();
        facturacion.ent.GrLayout layout = new facturacion.ent.GrLayout();
        layout.tipoLetra = dr.getString("TipoLetra");
        layout.porteLetraEsquina = dr.getInt("PorteLetraEsquina");
        layout.detallesSoloMayusculas = dr.getInt("DetallesSoloMayusculas");
        layout.textoEsquina = dr.getString("TextoEsquina");
        layout.interlineadoTextoEsquina = dr.getInt("InterlineadoTextoEsquina");
        layout.textoEsquinaX = dr.getInt("TextoEsquinaX");
        layout.textoEsquinaY = dr.getInt("TextoEsquinaY");
        layout.textoEsquinaConTitulo = dr.getInt("textoEsquinaConTitulo");
        layout.textoEsquinaCentrado = dr.getInt("textoEsquinaCentrado");
        layout.conLogo = dr.getInt("ConLogo");
        layout.logoALaDerecha = dr.getInt("logoALaDerecha");
        layout.textoArribaDet = dr.getString("TextoArribaDet");
        layout.textoAbajoDet = dr.getString("TextoAbajoDet");
        layout.textoComentario = dr.getString("TextoComentario");
        layout.conDireccion = dr.getInt("ConDireccion");
        layout.conComuna = dr.getInt("ConComuna");
        layout.conCiudad = dr.getInt("ConCiudad");
        layout.conFono = dr.getInt("ConFono");
        layout.conFax = dr.getInt("ConFax");
        layout.conColNItem = dr.getInt("ConColNItem");
        layout.conColCodigo = dr.getInt("ConColCodigo");
        layout.textoAlPie = dr.getString("TextoAlPie");
        layout.unaSolaLineaAlPie = dr.getInt("UnaSolaLineaAlPie");
        layout.vendedorAbajo = dr.getInt("VendedorAbajo");
        layout.vendedorAbajoIzq = dr.getInt("VendedorAbajoIzq");
        layout.orientacionH = dr.getInt("OrientacionH");
        layout.centrarLogosAbajo = dr.getInt("CentrarLogosAbajo");
        layout.porteX = dr.getInt("PorteX");
        layout.porteY = dr.getInt("PorteY");
        layout.ajusteX = dr.getInt("AjusteX");
        layout.ajusteY = dr.getInt("AjusteY");

        dr.close();

        // Footer items come back in Numero order, so itemsPie keeps the stored sequence. With no
        // rows, itemsPie gets no items.
        dr = cmd.executeQuery("SELECT * FROM ItemPieGR ORDER BY Numero");
        while (dr.next()) {
            layout.itemsPie.add(new reutil.FooterItem(dr.getString("Etiqueta"), dr.getString("Contenido")));
        }

        cmd.close();

        return layout;
    }

    /**
     * Devuelve la configuración de impresión del libro C (PosisImpLibroC).
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @return El formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public facturacion.ent.BookLayout loadBookCLayout(reutil.DbSession session) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            // The permission check runs inside the read bracket. If it throws, the exception
            // reaches handleError like any other failure.
            reutil.Permisos.check(session, 0);

            Statement cmd = reutil.DbHelper.getConnection(session).createStatement();
            ResultSet dr;

            dr = cmd.executeQuery("SELECT * FROM PosisImpLibroC");
            // Only the first row is read. saveBookCLayout updates without a WHERE clause, so both
            // methods treat the table as a single setting.
            dr.next();

            facturacion.ent.BookLayout layout = new facturacion.ent.BookLayout();
            layout.porteX = dr.getInt("porteX");
            layout.porteY = dr.getInt("porteY");
            layout.margenSup = dr.getInt("margenSup");

            layout.tipoLetra = dr.getString("tipoLetra");
            layout.nPaginaX = dr.getInt("nPaginaX");
            layout.nPaginaY = dr.getInt("nPaginaY");
            layout.mostrarResumenIvas = dr.getInt("mostrarResumenIvas");
            layout.mostrarControlRecargosIvaEnCero = dr.getInt("mostrarControlRecargosIvaEnCero");
            layout.nombreSolo1Linea = dr.getInt("nombreSolo1Linea");

            cmd.close();

            // endRead is reached only on the success path; failures go to handleError instead.
            reutil.DbHelper.endRead(session);
            return layout;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Devuelve la configuración de impresión del libro de ventas (PosisImpLibroV).
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @return El formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public facturacion.ent.BookLayout loadBookVLayout(reutil.DbSession session) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.check(session, 0);

            Statement cmd = reutil.DbHelper.getConnection(session).createStatement();
            ResultSet dr;

            dr = cmd.executeQuery("SELECT * FROM PosisImpLibroV");
            dr.next();

            // mostrarResumenIvas and mostrarControlRecargosIvaEnCero are not read for this book.
            // They keep whatever BookLayout starts with, and saveBookVLayout does not write them
            // either.
            facturacion.ent.BookLayout layout = new facturacion.ent.BookLayout();
            layout.porteX = dr.getInt("porteX");
            layout.porteY = dr.getInt("porteY");
            layout.margenSup = dr.getInt("margenSup");

            layout.tipoLetra = dr.getString("tipoLetra");
            layout.nPaginaX = dr.getInt("nPaginaX");
            layout.nPaginaY = dr.getInt("nPaginaY");
            layout.nombreSolo1Linea = dr.getInt("nombreSolo1Linea");

            cmd.close();

            reutil.DbHelper.endRead(session);
            return layout;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Actualiza la configuración de impresión del libro C (PosisImpLibroC).
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param layout Formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public void saveBookCLayout(reutil.DbSession session, facturacion.ent.BookLayout layout) throws reutil.AppException {
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);

            // validate runs before any SQL. If it throws, nothing has been written, and
            // handleError receives its exception.
            layout.validate();

            // With no WHERE clause, every row of PosisImpLibroC is set. Text values go through
            // SqlFormat.quote, and numbers are concatenated as they are.
            reutil.DbHelper.execute(session, "UPDATE PosisImpLibroC SET porteX=" +
                layout.porteX + ",porteY=" + layout.porteY + ",margenSup=" + layout.margenSup + ",tipoLetra=" + reutil.SqlFormat.quote(layout.tipoLetra) +
                ",nPaginaX=" + layout.nPaginaX + ",nPaginaY=" +
                layout.nPaginaY + ",mostrarResumenIvas=" + layout.mostrarResumenIvas + ", mostrarControlRecargosIvaEnCero=" +
                layout.mostrarControlRecargosIvaEnCero + ", nombreSolo1Linea=" + layout.nombreSolo1Linea);

            // commit is the last step. A failure in validate or in the UPDATE reaches handleError
            // without it.
            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Actualiza la configuración de impresión del libro de ventas (PosisImpLibroV).
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param layout Formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public void saveBookVLayout(reutil.DbSession session, facturacion.ent.BookLayout layout) throws reutil.AppException {
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);

            layout.validate();

            // With no WHERE clause, every row of PosisImpLibroV is set. Only tipoLetra goes
            // through SqlFormat.quote.
            reutil.DbHelper.execute(session, "UPDATE PosisImpLibroV SET porteX=" +
                layout.porteX +
                ",porteY=" + layout.porteY + ",margenSup=" + layout.margenSup + ",tipoLetra=" + reutil.SqlFormat.quote(layout.tipoLetra) +
                ",nPaginaX=" + layout.nPaginaX + ",nPaginaY=" +
                layout.nPaginaY + ", nombreSolo1Linea=" + layout.nombreSolo1Linea);

            // commit is reached only if validate and the UPDATE both complete.
            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Devuelve la configuración de impresión de formato carta (PosisImpCartaP).
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @return El formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public facturacion.ent.LetterLayout loadLetterLayout(reutil.DbSession session) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.check(session, 0);

            Statement cmd = reutil.DbHelper.getConnection(session).createStatement();
            ResultSet dr;

            dr = cmd.executeQuery("SELECT * FROM PosisImpCartaP");

            dr.next();
            facturacion.ent.LetterLayout layout = new facturacion.ent.LetterLayout();
            layout.tipoLetra = dr.getString("TipoLetra");
            layout.porteLetraEsquina = dr.getInt("PorteLetraEsquina");
            layout.textoEsquina = dr.getString("TextoEsquina");
            layout.interlineadoTextoEsquina = dr.getInt("InterlineadoTextoEsquina");
            layout.textoEsquinaX = dr.getInt("TextoEsquinaX");
            layout.textoEsquinaY = dr.getInt("TextoEsquinaY");
            layout.textoEsquinaConTitulo = dr.getInt("textoEsquinaConTitulo");
            layout.textoEsquinaCentrado = dr.getInt("textoEsquinaCentrado");
            layout.conLogo = dr.getInt("ConLogo");
            layout.logoALaDerecha = dr.getInt("logoALaDerecha");

            layout.conDireccion = dr.getInt("ConDireccion");
            layout.conComuna = dr.getInt("ConComuna");
            layout.conCiudad = dr.getInt("ConCiudad");
            layout.conFono = dr.getInt("ConFono");
            layout.conFax = dr.getInt("ConFax");

            layout.textoAlPie = dr.getString("TextoAlPie");
            layout.unaSolaLineaAlPie = dr.getInt("UnaSolaLineaAlPie");
            layout.vendedorAbajo = dr.getInt("VendedorAbajo");
            layout.vendedorAbajoIzq = dr.getInt("VendedorAbajoIzq");
            layout.orientacionH = dr.getInt("OrientacionH");
            layout.porteX = dr.getInt("PorteX");
            layout.porteY = dr.getInt("PorteY");
            layout.ajusteX = dr.getInt("AjusteX");
            layout.ajusteY = dr.getInt("AjusteY");

            dr.close();

            // The footer is read through the same Statement after the header ResultSet is closed.
            dr = cmd.executeQuery("SELECT * FROM ItemPieCartaP ORDER BY Numero");
            while (dr.next()) {
                layout.itemsPie.add(new reutil.FooterItem(dr.getString("Etiqueta"), dr.getString("Contenido")));
            }

            dr.close();

            // Detail lines come back in NItem order, which matches the 1-based numbering written
            // by saveLetterLayout.
            dr = cmd.executeQuery("SELECT * FROM ConfigDetalleCartaP ORDER BY NItem");
            while (dr.next()) {
                reutil.DetailLine det = new reutil.DetailLine();
                det.texto = dr.getString("texto");
                det.porteLetra = dr.getInt("porteLetra");
                det.tipoLetra = dr.getString("tipoLetra");
                det.negrita = dr.getInt("negrita");
                det.italic = dr.getInt("italic");
                det.subrayado = dr.getInt("subrayado");
                det.sp = dr.getInt("sp");
                det.interlineado = dr.getInt("interlineado");
                det.align = dr.getInt("align");
                det.comando = dr.getString("comando");
                layout.lineasDetalle.add(det);
            }

            cmd.close();

            reutil.DbHelper.endRead(session);
            return layout;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Actualiza la configuración de impresión de [formato carta].
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param layout Formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public void saveLetterLayout(reutil.DbSession session, facturacion.ent.LetterLayout layout) throws reutil.AppException {
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);

            // validate runs before the header update and the two table rebuilds, so a rejected
            // layout touches none of the three tables.
            layout.validate();

            /*
             * Actualiza cabecera
             */

            reutil.DbHelper.execute(session, "UPDATE PosisImpCartaP SET TipoLetra=" + reutil.SqlFormat.quote(layout.tipoLetra) + ",PorteLetraEsquina=" +
                layout.porteLetraEsquina + ",TextoEsquina=" + reutil.SqlFormat.quote(layout.textoEsquina) + ",InterlineadoTextoEsquina=" +
                layout.interlineadoTextoEsquina + ",TextoEsquinaX=" +
                layout.textoEsquinaX + ",TextoEsquinaY=" + layout.textoEsquinaY +
                ",textoEsquinaConTitulo=" + layout.textoEsquinaConTitulo + ",textoEsquinaCentrado=" +
                layout.textoEsquinaCentrado + ",conLogo=" + layout.conLogo + ",logoALaDerecha=" + layout.logoALaDerecha +
                ",ConDireccion=" + layout.conDireccion + ",ConComuna=" + layout.conComuna + ",ConCiudad=" +
                layout.conCiudad + ",ConFono=" + layout.conFono + ",ConFax=" + layout.conFax + ",TextoAlPie=" +
                reutil.SqlFormat.quote(layout.textoAlPie) + ",UnaSolaLineaAlPie=" + layout.unaSolaLineaAlPie +
                ",VendedorAbajo=" + layout.vendedorAbajo + ",VendedorAbajoIzq=" +
                layout.vendedorAbajoIzq + ",OrientacionH=" + layout.orientacionH + ",PorteX=" + layout.porteX + ",PorteY=" +
                layout.porteY + ",AjusteX=" + layout.ajusteX +
                ",AjusteY=" + layout.ajusteY);

            /*
             * Actualiza tabla de líneas al pie ItemPieCartaP
             */

            reutil.DbHelper.execute(session, "DELETE FROM ItemPieCartaP");

            // Footer rows are numbered from 0 (Numero = i), unlike detail rows, which start at 1.
            // Three items are stored as 0, 1, 2. The table was emptied just above, so the list
            // replaces every earlier row, and an empty list leaves ItemPieCartaP empty.
            // loadLetterLayout reads them back ORDER BY Numero, so the list order survives a save
            // and reload.
            for (int i = 0; i < layout.itemsPie.size(); i++) {
                reutil.DbHelper.execute(session, "INSERT INTO ItemPieCartaP (Numero, Etiqueta, Contenido) " +
                    "VALUES(" + i + ", " + reutil.SqlFormat.quote(((reutil.FooterItem) layout.itemsPie.get(i)).etiqueta) + ", "
                    + reutil.SqlFormat.quote(((reutil.FooterItem) layout.itemsPie.get(i)).contenido) + ")");
            }

            /*
             * Actualiza tabla de detalle ConfigDetalleCartaP
             */

            reutil.DbHelper.execute(session, "DELETE FROM ConfigDetalleCartaP");

            // Detail rows are numbered from 1 (nItem = i + 1): three lines are stored as 1, 2, 3
            // and read back ORDER BY NItem in the same order. The value list follows the column
            // list, where sp comes before subrayado.
            for (int i = 0; i < layout.lineasDetalle.size(); i++) {
                reutil.DetailLine det = (reutil.DetailLine) layout.lineasDetalle.get(i);
                reutil.DbHelper.execute(session, "INSERT INTO ConfigDetalleCartaP (nItem, texto, porteLetra, tipoLetra, negrita, italic, sp, subrayado, interlineado, align, comando) VALUES (" +
                    (i + 1) + ", " +
                    reutil.SqlFormat.quote(det.texto) + ", " + det.porteLetra + ", " + reutil.SqlFormat.quote(det.tipoLetra) +
                    ", " +
                    det.negrita + ", " +
                    det.italic + ", " + det.sp + ", " +
                    det.subrayado + ", " + det.interlineado + ", " + det.align + ", "
                    + reutil.SqlFormat.quote(det.comando) + ")");
            }

            // The header update, both deletes and all inserts run between beginWrite and this
            // single commit. A failure in any of them reaches handleError without reaching the
            // commit.
            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Devuelve un formato especial.
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param id Identificador del formato.
     * @return El formato especial, o null si no existe.
     * @throws reutil.AppException Excepción que generó el error
     */
    public facturacion.ent.SpecialLayout loadSpecialLayout(reutil.DbSession session, int id) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.check(session, 0);

            Statement cmd = reutil.DbHelper.createStatement(session);
            ResultSet dr;

            dr = cmd.executeQuery("SELECT * FROM PosisImpEsp WHERE id=" + id);
            // When no row has this id, the statement is closed and the read bracket is ended
            // before returning null, so the session is left as on the success path.
            if (!dr.next()) {
                cmd.close();
                reutil.DbHelper.endRead(session);
                return null;
            }
            facturacion.ent.SpecialLayout layout = new facturacion.ent.SpecialLayout();
            layout.id = dr.getInt("id");
            layout.nombre = dr.getString("nombre");
            layout.tipoLetra = dr.getString("tipoLetra");
            layout.conLogo = dr.getInt("conLogo");
            layout.logoALaDerecha = dr.getInt("logoALaDerecha");
            layout.textoAlPie = dr.getString("textoAlPie");
            layout.lineaAlPie = dr.getInt("lineaAlPie");
            layout.porteX = dr.getInt("PorteX");
            layout.porteY = dr.getInt("PorteY");
            layout.ajusteX = dr.getInt("AjusteX");
            layout.ajusteY = dr.getInt("AjusteY");
            layout.inactiva = dr.getInt("inactiva");
            layout.idUsuarioAgregador = dr.getString("idUsuarioAgregador");
            layout.fhRegistro = reutil.Timestamp.read(dr, "fhRegistro");

            dr.close();

            // Detail rows are linked by nDoc = layout.id and ordered by NItem. A layout with no
            // detail rows is returned with an empty lineasDetalle.
            dr = cmd.executeQuery(
                "SELECT * FROM DetPosisImpEsp WHERE nDoc=" +
                layout.id + " ORDER BY NItem");

            while (dr.next()) {
                reutil.DetailLine det = new reutil.DetailLine();
                det.texto = dr.getString("texto");
                det.porteLetra = dr.getInt("porteLetra");
                det.tipoLetra = dr.getString("tipoLetra");
                det.negrita = dr.getInt("negrita");
                det.italic = dr.getInt("italic");
                det.subrayado = dr.getInt("subrayado");
                det.sp = dr.getInt("sp");
                det.interlineado = dr.getInt("interlineado");
                det.align = dr.getInt("align");
                det.comando = dr.getString("comando");
                layout.lineasDetalle.add(det);
            }

            cmd.close();

            reutil.DbHelper.endRead(session);
            return layout;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Agrega un formato especial.
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param layout Formato especial.
     * @return El identificador asignado al formato.
     * @throws reutil.AppException Excepción que generó el error
     */
    public int insertSpecialLayout(reutil.DbSession session,
        facturacion.ent.SpecialLayout layout) throws reutil.AppException {
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);

            layout.validate();

            // The id comes from nextId and is written into the caller's layout before the INSERT.
            // The caller's id, idUsuarioAgregador and fhRegistro are overwritten here, and the
            // object keeps these new values even if a later statement fails.
            layout.id = reutil.DbHelper.nextId(session, "PosisImpEsp");
            layout.idUsuarioAgregador = session.idUsuario;
            layout.fhRegistro = new reutil.Timestamp();

            reutil.DbHelper.execute(session,
                "INSERT INTO PosisImpEsp (id, nombre, inactiva, permisoGeneral, porteX, porteY, ajusteX, " +
                    "ajusteY, tipoLetra, lineaAlPie, textoAlPie, idUsuarioAgregador, fhRegistro, conLogo, logoALaDerecha) VALUES (" +
                 layout.id +
                ", " +
                reutil.SqlFormat.quote(layout.nombre) + ", " + layout.inactiva + ", " + layout.permisoGeneral + ", " + layout.porteX + ", " + layout.porteY +
                ", " + layout.ajusteX + ", " + layout.ajusteY + ", " + reutil.SqlFormat.quote(layout.tipoLetra) +
                ", " +
                layout.lineaAlPie + ", " + reutil.SqlFormat.quote(layout.textoAlPie) + ", " +
                "" + reutil.SqlFormat.quote(layout.idUsuarioAgregador) + ", " + layout.fhRegistro.toSql() + ", " + layout.conLogo + ", " +
                layout.logoALaDerecha + ")");

            /*
             * Actualiza tabla de detalle DetPosisImpEsp
             */

            reutil.DbHelper.execute(session, "DELETE FROM DetPosisImpEsp WHERE nDoc=" + layout.id);

            // Rows with this nDoc were deleted just above, so only the lines below remain under
            // the new id. Numbering starts at 1, as in the other detail tables.
            for (int i = 0; i < layout.lineasDetalle.size(); i++) {
                reutil.DetailLine det = (reutil.DetailLine) layout.lineasDetalle.get(i);
                reutil.DbHelper.execute(session, "INSERT INTO DetPosisImpEsp (nDoc, nItem, texto, porteLetra, tipoLetra, negrita, italic, sp, subrayado, interlineado, align, comando) VALUES (" +
                    layout.id + ", " +
                    (i + 1) + ", " +
                    reutil.SqlFormat.quote(det.texto) + ", " + det.porteLetra + ", " + reutil.SqlFormat.quote(det.tipoLetra) +
                    ", " +
                    det.negrita + ", " +
                    det.italic + ", " + det.sp + ", " +
                    det.subrayado + ", " + det.interlineado + ", " + det.align +
                    ", " +
                    reutil.SqlFormat.quote(det.comando) + ")");
            }

            reutil.DbHelper.commit(session);

            // The same id is also left in layout.id.
            return layout.id;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Actualiza los datos de un formato especial.
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param layout Formato especial.
     * @throws reutil.AppException Excepción que generó el error
     */
    public void updateSpecialLayout(reutil.DbSession session,
        facturacion.ent.SpecialLayout layout) throws reutil.AppException {
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);

            layout.validate();

            // Only the columns listed here change. permisoGeneral, idUsuarioAgregador and
            // fhRegistro keep their stored values, since only insertSpecialLayout writes them.
            reutil.DbHelper.execute(session, "UPDATE PosisImpEsp SET nombre=" + reutil.SqlFormat.quote(layout.nombre) + ", " +
                "tipoLetra=" + reutil.SqlFormat.quote(layout.tipoLetra) + ",conLogo=" + layout.conLogo + ",logoALaDerecha=" + layout.logoALaDerecha + ",lineaAlPie=" +
                layout.lineaAlPie + ",TextoAlPie=" + reutil.SqlFormat.quote(layout.textoAlPie) + ",PorteX=" + layout.porteX + ",PorteY=" + layout.porteY +
                ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY + ",inactiva=" + layout.inactiva +
                " WHERE id=" + layout.id);

            /*
             * Actualiza tabla de detalle DetPosisImpEsp
             */

            reutil.DbHelper.execute(session, "DELETE FROM DetPosisImpEsp WHERE nDoc=" + layout.id);

            // The detail is replaced as a whole: every earlier row for this nDoc was deleted
            // above, and the list is inserted again from nItem 1. An empty list leaves the layout
            // with no detail rows.
            for (int i = 0; i < layout.lineasDetalle.size(); i++) {
                reutil.DetailLine det = (reutil.DetailLine) layout.lineasDetalle.get(i);
                reutil.DbHelper.execute(session, "INSERT INTO DetPosisImpEsp (nDoc, nItem, texto, porteLetra, tipoLetra, negrita, italic, sp, subrayado, interlineado, align, comando) VALUES (" +
                    layout.id + ", " +
                    (i + 1) + ", " +
                    reutil.SqlFormat.quote(det.texto) + ", " + det.porteLetra + ", " + reutil.SqlFormat.quote(det.tipoLetra) +
                    ", " +
                    det.negrita + ", " +
                    det.italic + ", " + det.sp + ", " +
                    det.subrayado + ", " + det.interlineado + ", " + det.align +
                    ", " +
                    reutil.SqlFormat.quote(det.comando) + ")");
            }

            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Devuelve una lista con los formatos especiales de documentos.
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param tipoDoc Filtro por estado: solo activos, solo inactivos; otro valor no filtra.
     * @return Un {@link reutil.DataTable} con la lista de formatos.
     * @throws reutil.AppException Excepción que generó el error
     */
    public reutil.DataTable listSpecialLayouts(reutil.DbSession session, int tipoDoc) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.check(session, 0);

            String sqlWhere = "";
            // tipoDoc is compared against the two DocumentType constants. Any other value leaves
            // sqlWhere empty and lists every layout.
            if (tipoDoc == facturacion.ent.DocumentType.SOLO_ACTIVOS) {
                sqlWhere = "WHERE inactiva=0 ";
            }
            else if (tipoDoc == facturacion.ent.DocumentType.SOLO_INACTIVOS) {
                sqlWhere = "WHERE inactiva=1 ";
            }

            // Ordering by nombre and then id keeps the order fixed when names repeat.
            reutil.DataTable t = reutil.DbHelper.query(session, "SELECT id, nombre FROM PosisImpEsp " + sqlWhere + " ORDER BY nombre, id");
            t.setKeyColumn(0, "id");
            t.setHeaders(new String[] {"Documento"});

            reutil.DbHelper.endRead(session);
            return t;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Devuelve el formato de impresión leído por {@link #readPosisImp}.
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @return El formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public facturacion.ent.PrintLayout loadDefaultLayout(reutil.DbSession session) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.check(session, 0);
            // readPosisImp runs after the permission check and inside the read bracket. endRead is
            // reached only if it returns normally.
            facturacion.ent.PrintLayout layout = readPosisImp(session);
            reutil.DbHelper.endRead(session);
            return layout;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }
}
