package facturacion.servidor;

import facturacion.ent.CornerPrintLayout;
import facturacion.ent.PrintLayoutOC;
import facturacion.ent.PrintLayoutOCParcial;
import facturacion.ent.PrintLayoutOT;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.FooterItem;
import reutil.Permisos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Data access for printed-layout settings. Each layout kind keeps its settings in a single row of
 * its own PosisImp table; the OC and OT layouts also keep footer lines in child tables.
 */
public class PosisImpDao {

    /**
     * Returns the OC layout, including its footer items and signatures, after the permission
     * check.
     */
    public  PrintLayoutOC getOCLayout(DbSession session) throws AppException {
        try {
            DbHelper.beginQuery(session);
            // The permission check sits inside the try, after the query is opened. A refusal
            // therefore goes through the same wrapException path as a database error.
            Permisos.check(session, 0);
            PrintLayoutOC posisImp = queryOCLayout(session);
            DbHelper.endQuery(session);
            return posisImp;
        }
        catch (Exception ex) {
            // Every failure, whether from SQL, a permission refusal or a missing column, leaves as
            // the AppException returned by wrapException for this session.
            throw DbHelper.wrapException(session, ex);
        }
    }

    // Reads the single layout row together with its footer items and signatures.
    static PrintLayoutOC queryOCLayout(DbSession session)
            throws SQLException {
        // This method opens no query, does no permission check, and never ends the session. A
        // caller has to do all of that around it, as getOCLayout does.
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpOC");
        // The result of next() is not checked. If the table has no row, the first getter throws
        // SQLException. If there are several rows, only the first one returned is used.
        rs.next();
        PrintLayoutOC posisImp = new PrintLayoutOC();
        posisImp.codigoIso = rs.getString("codigoISO");
        posisImp.mostrarAno = rs.getInt("MostrarAno");
        posisImp.tipoLetra = rs.getString("TipoLetra");
        posisImp.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
        posisImp.textoEsquina = rs.getString("TextoEsquina");
        posisImp.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
        posisImp.textoEsquinaX = rs.getInt("TextoEsquinaX");
        posisImp.textoEsquinaY = rs.getInt("TextoEsquinaY");
        posisImp.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
        posisImp.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
        posisImp.conLogo = rs.getInt("ConLogo");
        posisImp.logoALaDerecha = rs.getInt("logoALaDerecha");
        posisImp.anchoMaxLogo = rs.getInt("anchoMaxLogo");
        posisImp.altoMaxLogo = rs.getInt("altoMaxLogo");
        posisImp.textoArribaDet = rs.getString("TextoArribaDet");
        posisImp.textoAbajoDet = rs.getString("TextoAbajoDet");
        posisImp.textoComentario = rs.getString("textoComentario");
        posisImp.comentarioConTitulo = rs.getInt("comentarioConTitulo");
        posisImp.detallesSoloMayusculas = rs.getInt("detallesSoloMayusculas");
        posisImp.conColNItem = rs.getInt("conColNItem");
        posisImp.conColCodigo = rs.getInt("conColCodigo");
        posisImp.conColCodigoProv = rs.getInt("conColCodigoProv");
        posisImp.porteLetraDetalles = rs.getInt("porteLetraDetalles");
        posisImp.conDireccion = rs.getInt("ConDireccion");
        posisImp.conComuna = rs.getInt("ConComuna");
        posisImp.conCiudad = rs.getInt("ConCiudad");
        posisImp.conFono = rs.getInt("ConFono");
        posisImp.conFax = rs.getInt("conFax");
        posisImp.textoAlPie = rs.getString("TextoAlPie");
        posisImp.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
        posisImp.orientacionH = rs.getInt("OrientacionH");
        posisImp.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
        posisImp.copias = rs.getString("copias");
        posisImp.mostrarCC = rs.getInt("mostrarCC");
        posisImp.mostrarEmisor = rs.getInt("mostrarEmisor");
        posisImp.mostrarSolicitante = rs.getInt("mostrarSolicitante");
        posisImp.mostrarQuienAprueba = rs.getInt("mostrarQuienAprueba");
        posisImp.topeImpY = rs.getInt("topeImpY");
        posisImp.ahorrarLineas = rs.getInt("ahorrarLineas");

        posisImp.porteX = rs.getInt("PorteX");
        posisImp.porteY = rs.getInt("PorteY");
        posisImp.ajusteX = rs.getInt("AjusteX");
        posisImp.ajusteY = rs.getInt("AjusteY");
        rs.close();
        // Running a new query on the same Statement closes the previous ResultSet under JDBC. Each
        // result is therefore read completely before the next query is issued.
        rs = stmt.executeQuery("SELECT * FROM ItemPieOC ORDER BY Numero");
        while (rs.next())
            posisImp.itemsPie.add(new FooterItem(rs.getString("Etiqueta"), rs.getString("Contenido")));
        rs.close();
        rs = stmt.executeQuery("SELECT * FROM FirmaOC ORDER BY Numero");
        while (rs.next())
            posisImp.firmas.add(new FooterItem(rs.getString("Nombre"), rs.getString("Cargo")));
        // Closing the Statement also closes the signatures ResultSet that is still open.
        stmt.close();
        return posisImp;
    }

    /**
     * Overwrites the OC layout row. It then replaces the footer items and the signatures in full,
     * all between beginUpdate and endUpdate on the same session.
     */
    public  void saveOCLayout(DbSession session, PrintLayoutOC posisImp)
            throws AppException {
        try {
            DbHelper.beginUpdate(session);
            Permisos.check(session, 0);
            // This runs before any field is read into the SQL below, so whatever it changes on the
            // object is what gets stored.
            posisImp.prepareForSave();

            // There is no WHERE clause, so every row of PosisImpOC is overwritten; the reader only
            // ever looks at the first row. Numeric settings are concatenated into the SQL text,
            // and only the text settings are bound as parameters.
            PreparedStatement ps = DbHelper.getConnection(session).prepareStatement("UPDATE PosisImpOC SET codigoISO=?,mostrarAno=" + posisImp.mostrarAno + ",TipoLetra=?" +
                    ",PorteLetraEsquina=" + posisImp.porteLetraEsquina + ",DetallesSoloMayusculas=" + posisImp.detallesSoloMayusculas + ",TextoEsquina=?" +
                    ",InterlineadoTextoEsquina=" + posisImp.interlineadoTextoEsquina + ",TextoEsquinaX=" + posisImp.textoEsquinaX + ",TextoEsquinaY=" + posisImp.textoEsquinaY +
                    ",textoEsquinaConTitulo=" + posisImp.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + posisImp.textoEsquinaCentrado + ",conLogo=" + posisImp.conLogo +
                    ",logoALaDerecha=" + posisImp.logoALaDerecha + ",anchoMaxLogo=" + posisImp.anchoMaxLogo + ",altoMaxLogo=" + posisImp.altoMaxLogo +
                    ",TextoArribaDet=?,TextoAbajoDet=?,textoComentario=?" +
                    ",comentarioConTitulo=" + posisImp.comentarioConTitulo + ",conColNItem=" + posisImp.conColNItem + ",conColCodigo=" + posisImp.conColCodigo +
                    ",conColCodigoProv=" + posisImp.conColCodigoProv + ",porteLetraDetalles=" + posisImp.porteLetraDetalles +
                    ",conDireccion=" + posisImp.conDireccion + ",conComuna=" + posisImp.conComuna + ",conCiudad=" + posisImp.conCiudad + ",conFono=" + posisImp.conFono +
                    ",conFax=" + posisImp.conFax + ",TextoAlPie=?,UnaSolaLineaAlPie=" + posisImp.unaSolaLineaAlPie +
                    ",OrientacionH=" + posisImp.orientacionH + ",CentrarLogosAbajo=" + posisImp.centrarLogosAbajo +
                    ",mostrarCC=" + posisImp.mostrarCC + ",mostrarEmisor=" + posisImp.mostrarEmisor + ",mostrarSolicitante=" + posisImp.mostrarSolicitante + ",mostrarQuienAprueba=" + posisImp.mostrarQuienAprueba +
                    ",topeImpY=" + posisImp.topeImpY + ",ahorrarLineas=" + posisImp.ahorrarLineas +
                    ",copias=?,PorteX=" + posisImp.porteX + ",PorteY=" + posisImp.porteY + ",AjusteX=" + posisImp.ajusteX + ",AjusteY=" + posisImp.ajusteY);
            // Parameter indexes follow the order of the '?' marks in the UPDATE text: codigoISO,
            // TipoLetra, TextoEsquina, TextoArribaDet, TextoAbajoDet, textoComentario, TextoAlPie,
            // copias. Inserting a new '?' anywhere in that string shifts every later index here.
            ps.setString(1, posisImp.codigoIso);
            ps.setString(2, posisImp.tipoLetra);
            ps.setString(3, posisImp.textoEsquina);
            ps.setString(4, posisImp.textoArribaDet);
            ps.setString(5, posisImp.textoAbajoDet);
            ps.setString(6, posisImp.textoComentario);
            ps.setString(7, posisImp.textoAlPie);
            ps.setString(8, posisImp.copias);
            ps.executeUpdate();
            ps.close();
            // Footer items and signatures are rewritten in full, numbered by position.
            DbHelper.executeUpdate(session, "DELETE FROM ItemPieOC");
            PreparedStatement insItem = DbHelper.getConnection(session).prepareStatement(
                    "INSERT INTO ItemPieOC (Numero, Etiqueta, Contenido) VALUES(?, ?, ?)");
            for (int i = 0; i < posisImp.itemsPie.size(); i++) {
                // Numero is the list index, so three items are stored as 0, 1 and 2. The reader's
                // ORDER BY Numero restores them in the same list order.
                insItem.setInt(1, i);
                insItem.setString(2, ((FooterItem) posisImp.itemsPie.get(i)).label);
                insItem.setString(3, ((FooterItem) posisImp.itemsPie.get(i)).value);
                insItem.executeUpdate();
            }
            insItem.close();
            DbHelper.executeUpdate(session, "DELETE FROM FirmaOC");
            PreparedStatement insFirma = DbHelper.getConnection(session).prepareStatement(
                    "INSERT INTO FirmaOC (Numero, Nombre, Cargo) VALUES(?, ?, ?)");
            // Signatures use the same scheme as footer items: Numero is the position in firmas,
            // and label and value go to Nombre and Cargo.
            for (int i = 0; i < posisImp.firmas.size(); i++) {
                insFirma.setInt(1, i);
                insFirma.setString(2, ((FooterItem) posisImp.firmas.get(i)).label);
                insFirma.setString(3, ((FooterItem) posisImp.firmas.get(i)).value);
                insFirma.executeUpdate();
            }
            insFirma.close();
            DbHelper.endUpdate(session);
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Reads the single PosisImpOCParcial row of X/Y positions. If the table is empty, the first
     * getter throws and the error is wrapped below.
     */
    public PrintLayoutOCParcial getOCParcialLayout(DbSession session)
            throws AppException {
        try {
            DbHelper.beginQuery(session);
            Permisos.check(session, 0);
            Statement stmt = DbHelper.getConnection(session).createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpOCParcial");
            rs.next();
            PrintLayoutOCParcial posisImp = new PrintLayoutOCParcial();
            posisImp.emisionX  = rs.getInt("EmisionX");
            posisImp.emisionY  = rs.getInt("EmisionY");
            posisImp.diaX    = rs.getInt("DiaX");
            posisImp.diaY    = rs.getInt("DiaY");
            posisImp.mesX  = rs.getInt("MesX");
            posisImp.mesY  = rs.getInt("MesY");
            posisImp.anoX  = rs.getInt("AnoX");
            posisImp.anoY  = rs.getInt("AnoY");
            posisImp.anoSin200X  = rs.getInt("AnoSin200X");
            posisImp.anoSin200Y  = rs.getInt("AnoSin200Y");
            posisImp.anoSin20X    = rs.getInt("AnoSin20X");
            posisImp.anoSin20Y    = rs.getInt("AnoSin20Y");
            posisImp.nombreX  = rs.getInt("NombreX");
            posisImp.nombreY  = rs.getInt("NombreY");
            posisImp.rutX    = rs.getInt("RutX");
            posisImp.rutY    = rs.getInt("RutY");
            posisImp.direccionX    = rs.getInt("DireccionX");
            posisImp.direccionY    = rs.getInt("DireccionY");
            posisImp.comunaX    = rs.getInt("ComunaX");
            posisImp.comunaY    = rs.getInt("ComunaY");
            posisImp.ciudadX    = rs.getInt("CiudadX");
            posisImp.ciudadY    = rs.getInt("CiudadY");
            posisImp.ciudad2X    = rs.getInt("Ciudad2X");
            posisImp.ciudad2Y    = rs.getInt("Ciudad2Y");
            posisImp.fonoX      = rs.getInt("FonoX");
            posisImp.fonoY      = rs.getInt("FonoY");
            posisImp.faxX    = rs.getInt("FaxX");
            posisImp.faxY    = rs.getInt("FaxY");
            posisImp.giroX      = rs.getInt("GiroX");
            posisImp.giroY      = rs.getInt("GiroY");
            posisImp.nDocX    = rs.getInt("NDocX");
            posisImp.nDocY    = rs.getInt("NDocY");
            posisImp.condicionesPagoX  = rs.getInt("CondicionesPagoX");
            posisImp.condicionesPagoY  = rs.getInt("CondicionesPagoY");
            posisImp.subTotalX  = rs.getInt("subTotalX");
            posisImp.subTotalY  = rs.getInt("subTotalY");
            posisImp.netoX    = rs.getInt("NetoX");
            posisImp.netoY    = rs.getInt("NetoY");
            posisImp.ivaX    = rs.getInt("IvaX");
            posisImp.ivaY    = rs.getInt("IvaY");
            posisImp.porcIvaX  = rs.getInt("PorcIvaX");
            posisImp.porcIvaY  = rs.getInt("PorcIvaY");
            posisImp.totalX  = rs.getInt("TotalX");
            posisImp.totalY  = rs.getInt("TotalY");
            posisImp.palNetoX  = rs.getInt("palNetoX");
            posisImp.palIvaX   = rs.getInt("palIvaX");
            posisImp.palTotalX   = rs.getInt("palTotalX");
            posisImp.totalPalabrasX  = rs.getInt("TotalPalabrasX");
            posisImp.totalPalabrasY  = rs.getInt("TotalPalabrasY");
            posisImp.totalPalabras2X = rs.getInt("TotalPalabras2X");
            posisImp.totalPalabras2Y = rs.getInt("TotalPalabras2Y");
            posisImp.totalPalabrasFinX = rs.getInt("TotalPalabrasFinX");
            posisImp.palDescuentoX = rs.getInt("PalDescuentoX");
            posisImp.palDescuentoY = rs.getInt("PalDescuentoY");
            posisImp.descuentoX = rs.getInt("DescuentoX");
            posisImp.descuentoY = rs.getInt("DescuentoY");
            posisImp.porcDescuentoX      = rs.getInt("porcDescuentoX");
            posisImp.porcDescuentoY      = rs.getInt("porcDescuentoY");
            posisImp.palTotalExentoX = rs.getInt("PalTotalExentoX");
            posisImp.palTotalExentoY = rs.getInt("PalTotalExentoY");
            posisImp.exentoX     = rs.getInt("ExentoX");
            posisImp.exentoY     = rs.getInt("ExentoY");
            posisImp.ultTotalX   = rs.getInt("UltTotalX");
            posisImp.ultTotalY   = rs.getInt("UltTotalY");
            posisImp.valoresTotalesX   = rs.getInt("ValoresTotalesX");
            posisImp.distanciaTotales   = rs.getInt("DistanciaTotales");
            posisImp.nItemX     = rs.getInt("NItemX");
            posisImp.codigo1X   = rs.getInt("Codigo1X");
            posisImp.unidad1X     = rs.getInt("Unidad1X");
            posisImp.cantidad1X   = rs.getInt("Cantidad1X");
            posisImp.cantidad1Y   = rs.getInt("Cantidad1Y");
            posisImp.producto1X = rs.getInt("Producto1X");
            posisImp.finDescripcionX = rs.getInt("FinDescripcionX");
            posisImp.precio1X   = rs.getInt("Precio1X");
            posisImp.porcDescuento1X = rs.getInt("PorcDescuento1X");
            posisImp.totalNEX1X = rs.getInt("totalNEX1X");
            posisImp.totalBruto1X = rs.getInt("totalBruto1X");
            posisImp.iva1X = rs.getInt("iva1X");
            posisImp.total1X = rs.getInt("Total1X");
            // This is the only setting in this layout read as BigDecimal. The save writes it back
            // through its string form, concatenated into the UPDATE.
            posisImp.interlineadoDetalles = rs.getBigDecimal("interlineadoDetalles");
            posisImp.atencionX = rs.getInt("AtencionX");
            posisImp.atencionY = rs.getInt("AtencionY");
            posisImp.cotizacionX = rs.getInt("CotizacionX");
            posisImp.cotizacionY = rs.getInt("CotizacionY");
            posisImp.comentarioX = rs.getInt("ComentarioX");
            posisImp.comentarioY = rs.getInt("ComentarioY");
            posisImp.retiramosX     = rs.getInt("RetiramosX");
            posisImp.retiramosY     = rs.getInt("RetiramosY");
            posisImp.despachamosX   = rs.getInt("DespachamosX");
            posisImp.despachamosY   = rs.getInt("DespachamosY");
            posisImp.centroCostoX = rs.getInt("centroCostoX");
            posisImp.centroCostoY = rs.getInt("centroCostoY");
            posisImp.obraX       = rs.getInt("obraX");
            posisImp.obraY       = rs.getInt("obraY");
            posisImp.fechaEntregaX = rs.getInt("fechaEntregaX");
            posisImp.fechaEntregaY = rs.getInt("fechaEntregaY");
            posisImp.finComentarioX       = rs.getInt("finComentarioX");
            posisImp.imprimirSon     = rs.getInt("ImprimirSon");
            posisImp.porteX = rs.getInt("PorteX");
            posisImp.porteY = rs.getInt("PorteY");
            // Closing the Statement also closes the ResultSet that is still open.
            stmt.close();
            DbHelper.endQuery(session);
            return posisImp;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }

    public void saveOCParcialLayout(DbSession session,
                                                  PrintLayoutOCParcial posisImp) throws
            AppException {
        try {
            DbHelper.beginWork(session);
            Permisos.check(session, 0);
            posisImp.prepareForSave();
            // As with the OC layout, there is no WHERE clause, so every row of PosisImpOCParcial
            // gets these values. This layout has no child tables, so this one statement is the
            // whole save.
            DbHelper.executeUpdate(session, "UPDATE PosisImpOCParcial SET EmisionX=" + posisImp.emisionX +
                    ",EmisionY=" + posisImp.emisionY + ",DiaX=" + posisImp.diaX +
                    ",DiaY=" + posisImp.diaY + ",MesX=" + posisImp.mesX +
                    ",MesY=" + posisImp.mesY + ",AnoX=" + posisImp.anoX +
                    ",AnoY=" + posisImp.anoY +	",AnoSin200X=" + posisImp.anoSin200X + ",AnoSin200Y=" + posisImp.anoSin200Y +
                    ",AnoSin20X=" + posisImp.anoSin20X + ",AnoSin20Y=" + posisImp.anoSin20Y +
                    ",NombreX=" + posisImp.nombreX + ",NombreY=" + posisImp.nombreY +
                    ",RutX=" + posisImp.rutX + ",RutY=" + posisImp.rutY +
                    ",DireccionX=" + posisImp.direccionX + ",DireccionY=" + posisImp.direccionY +
                    ",ComunaX=" + posisImp.comunaX + ",ComunaY=" + posisImp.comunaY +
                    ",CiudadX=" + posisImp.ciudadX + ",CiudadY=" + posisImp.ciudadY +
                    ",Ciudad2X=" + posisImp.ciudad2X + ",Ciudad2Y=" + posisImp.ciudad2Y +
                    ",FonoX=" + posisImp.fonoX + ",FonoY=" + posisImp.fonoY +
                    ",FaxX=" + posisImp.faxX + ",FaxY=" + posisImp.faxY +
                    ",NDocX=" + posisImp.nDocX + ",NDocY=" + posisImp.nDocY +
                    ",GiroX=" + posisImp.giroX + ",GiroY=" + posisImp.giroY +
                    ",CondicionesPagoX=" + posisImp.condicionesPagoX +
                    ",CondicionesPagoY=" + posisImp.condicionesPagoY + ",subTotalX=" + posisImp.subTotalX +
                    ",subTotalY=" + posisImp.subTotalY + ",NetoX=" + posisImp.netoX +
                    ",NetoY=" + posisImp.netoY +",IvaX=" + posisImp.ivaX +
                    ",IvaY=" + posisImp.ivaY + ",PorcIvaX=" + posisImp.porcIvaX +
                    ",PorcIvaY=" + posisImp.porcIvaY + ",TotalX=" + posisImp.totalX +
                    ",TotalY=" + posisImp.totalY + ",palNetoX=" + posisImp.palNetoX +
                    ",palIvaX=" + posisImp.palIvaX +
                    ",palTotalX=" + posisImp.palTotalX +
                    ",TotalPalabrasX=" + posisImp.totalPalabrasX +
                    ",TotalPalabrasY=" + posisImp.totalPalabrasY +
                    ",TotalPalabras2X=" + posisImp.totalPalabras2X +
                    ",TotalPalabras2Y=" + posisImp.totalPalabras2Y +
                    ",TotalPalabrasFinX=" + posisImp.totalPalabrasFinX +
                    ",PalDescuentoX=" + posisImp.palDescuentoX+
                    ",PalDescuentoY=" + posisImp.palDescuentoY+
                    ",DescuentoX=" + posisImp.descuentoX+
                    ",DescuentoY=" + posisImp.descuentoY+
                    ",porcDescuentoX=" + posisImp.porcDescuentoX+
                    ",porcDescuentoY=" + posisImp.porcDescuentoY+
                    ",PalTotalExentoX=" + posisImp.palTotalExentoX+
                    ",PalTotalExentoY=" + posisImp.palTotalExentoY+
                    ",ExentoX=" + posisImp.exentoX+
                    ",ExentoY=" + posisImp.exentoY+
                    ",UltTotalX=" + posisImp.ultTotalX+
                    ",UltTotalY=" + posisImp.ultTotalY+
                    ",ValoresTotalesX=" + posisImp.valoresTotalesX+
                    ",DistanciaTotales=" + posisImp.distanciaTotales+
                    ",NItemX=" + posisImp.nItemX+
                    ",Codigo1X=" + posisImp.codigo1X+
                    ",Unidad1X=" + posisImp.unidad1X+
                    ",Cantidad1X=" + posisImp.cantidad1X+
                    ",Cantidad1Y=" + posisImp.cantidad1Y+
                    ",Producto1X=" + posisImp.producto1X+
                    ",FinDescripcionX=" + posisImp.finDescripcionX+
                    ",Precio1X=" + posisImp.precio1X+
                    ",PorcDescuento1X=" + posisImp.porcDescuento1X+
                    ",totalNEX1X=" + posisImp.totalNEX1X+
                    ",totalBruto1X=" + posisImp.totalBruto1X+
                    ",iva1X=" + posisImp.iva1X+
                    ",Total1X=" + posisImp.total1X+
                    ",interlineadoDetalles=" + posisImp.interlineadoDetalles+
                    ",AtencionX=" + posisImp.atencionX+
                    ",AtencionY=" + posisImp.atencionY+
                    ",CotizacionX=" + posisImp.cotizacionX+
                    ",CotizacionY=" + posisImp.cotizacionY+
                    ",ComentarioX=" + posisImp.comentarioX+
                    ",ComentarioY=" + posisImp.comentarioY+
                    ",retiramosX=" + posisImp.retiramosX+
                    ",retiramosY=" + posisImp.retiramosY+
                    ",despachamosX=" + posisImp.despachamosX+
                    ",despachamosY=" + posisImp.despachamosY+
                    ",centroCostoX=" + posisImp.centroCostoX+
                    ",centroCostoY=" + posisImp.centroCostoY+
                    ",obraX=" + posisImp.obraX+
                    ",obraY=" + posisImp.obraY+
                    ",fechaEntregaX=" + posisImp.fechaEntregaX+
                    ",fechaEntregaY=" + posisImp.fechaEntregaY+
                    ",finComentarioX=" + posisImp.finComentarioX+
                    ",ImprimirSon=" + posisImp.imprimirSon +
                    ",PorteX=" + posisImp.porteX +
                    ",PorteY=" + posisImp.porteY
            );
            DbHelper.endQuery(session);
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Reads the OT layout row and its footer items. The OT layout has no signature list.
     */
    public PrintLayoutOT getOTLayout(DbSession session)
            throws AppException {
        try {
            DbHelper.beginQuery(session);
            Permisos.check(session, 0);
            Statement stmt = DbHelper.getConnection(session).createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpOT");
            // The next() result is ignored here as well, so an empty PosisImpOT makes the first
            // getter throw.
            rs.next();
            PrintLayoutOT posisImp = new PrintLayoutOT();
            posisImp.tipoLetra        = rs.getString("TipoLetra");
            posisImp.porteLetraEsquina    = rs.getInt("PorteLetraEsquina");
            posisImp.detallesSoloMayusculas    = rs.getInt("DetallesSoloMayusculas");
            posisImp.textoEsquina  = rs.getString("TextoEsquina");
            posisImp.interlineadoTextoEsquina  = rs.getInt("InterlineadoTextoEsquina");
            posisImp.textoEsquinaX     = rs.getInt("TextoEsquinaX");
            posisImp.textoEsquinaY     = rs.getInt("TextoEsquinaY");
            posisImp.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
            posisImp.textoEsquinaCentrado   = rs.getInt("textoEsquinaCentrado");
            posisImp.conLogo             = rs.getInt("ConLogo");
            posisImp.logoALaDerecha     = rs.getInt("logoALaDerecha");
            posisImp.textoArribaDet = rs.getString("TextoArribaDet");
            posisImp.textoAbajoDet = rs.getString("TextoAbajoDet");
            posisImp.textoComentario = rs.getString("TextoComentario");
            posisImp.conDireccion           = rs.getInt("ConDireccion");
            posisImp.conComuna             = rs.getInt("ConComuna");
            posisImp.conCiudad             = rs.getInt("ConCiudad");
            posisImp.conFono               = rs.getInt("ConFono");
            posisImp.conFax               = rs.getInt("ConFax");
            posisImp.conColNItem           = rs.getInt("ConColNItem");
            posisImp.conColCodigo         = rs.getInt("ConColCodigo");
            posisImp.textoAlPie        = rs.getString("TextoAlPie");
            posisImp.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
            posisImp.vendedorAbajo          = rs.getInt("VendedorAbajo");
            posisImp.vendedorAbajoIzq        = rs.getInt("VendedorAbajoIzq");
            posisImp.orientacionH = rs.getInt("OrientacionH");
            posisImp.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
            posisImp.porteX             = rs.getInt("PorteX");
            posisImp.porteY             = rs.getInt("PorteY");
            posisImp.ajusteX             = rs.getInt("AjusteX");
            posisImp.ajusteY             = rs.getInt("AjusteY");
            rs.close();
            // Footer items come back in Numero order, matching the order in which the list is
            // expected to print.
            rs = stmt.executeQuery("SELECT * FROM ItemPieOT ORDER BY Numero");
            while (rs.next())
                posisImp.itemsPie.add(new FooterItem(rs.getString("Etiqueta"), rs.getString("Contenido")));
            stmt.close();
            DbHelper.endQuery(session);
            return posisImp;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Reads the OP layout into a CornerPrintLayout. Only the single row is read; there are no
     * footer items or signatures.
     */
    public  CornerPrintLayout getOPLayout(DbSession session)
            throws AppException {
        try {
            DbHelper.beginQuery(session);
            Permisos.check(session, 0);
            Statement stmt = DbHelper.getConnection(session).createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpOP");
            // An empty PosisImpOP makes the first getter throw, and that error is wrapped by the
            // catch below.
            rs.next();
            CornerPrintLayout posisImp = new CornerPrintLayout();
            posisImp.tipoLetra = rs.getString("TipoLetra");
            posisImp.porteLetraEsquina  = rs.getInt("PorteLetraEsquina");
            posisImp.detallesSoloMayusculas  = rs.getInt("DetallesSoloMayusculas");
            posisImp.textoEsquina    = rs.getString("TextoEsquina");
            posisImp.interlineadoTextoEsquina    = rs.getInt("InterlineadoTextoEsquina");
            posisImp.textoEsquinaX     = rs.getInt("TextoEsquinaX");
            posisImp.textoEsquinaY     = rs.getInt("TextoEsquinaY");
            posisImp.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
            posisImp.textoEsquinaCentrado   = rs.getInt("textoEsquinaCentrado");
            posisImp.conLogo             = rs.getInt("ConLogo");
            posisImp.logoALaDerecha     = rs.getInt("logoALaDerecha");
            posisImp.textoArribaDet = rs.getString("TextoArribaDet");
            posisImp.textoAbajoDet = rs.getString("TextoAbajoDet");
            posisImp.textoComentario = rs.getString("TextoComentario");
            posisImp.comentarioConTitulo           = rs.getInt("ComentarioConTitulo");
            posisImp.conColNItem             = rs.getInt("ConColNItem");
            posisImp.conColCodigo             = rs.getInt("ConColCodigo");
            posisImp.orientacionH        = rs.getInt("OrientacionH");
            posisImp.porteX = rs.getInt("PorteX");
            posisImp.porteY = rs.getInt("PorteY");
            posisImp.ajusteX             = rs.getInt("AjusteX");
            posisImp.ajusteY             = rs.getInt("AjusteY");
            stmt.close();
            DbHelper.endQuery(session);
            return posisImp;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }

}
