package facturacion.servidor;

import facturacion.ent.CornerPrintLayout;
import facturacion.ent.LetterLayout2;
import facturacion.ent.PrintLayoutTI;
import facturacion.ent.PrintLayoutVA;
import facturacion.ent.PrintLayoutVC;
import facturacion.ent.PrintLayoutVD;
import facturacion.ent.PrintLayoutVE;
import facturacion.ent.PrintLayoutVS;
import facturacion.ent.PrintLayoutVT;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.FooterItem;
import reutil.Permisos;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PosisImpDao {
    public void saveCornerLayout(DbSession session, CornerPrintLayout layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpOP SET TipoLetra='" + layout.tipoLetra + "',PorteLetraEsquina=" + layout.porteLetraEsquina + ",DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoEsquina='" + layout.textoEsquina + "',InterlineadoTextoEsquina=" + layout.interlineadoTextoEsquina + ",TextoEsquinaX=" + layout.textoEsquinaX + ",TextoEsquinaY=" + layout.textoEsquinaY
                    + ",textoEsquinaConTitulo=" + layout.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + layout.textoEsquinaCentrado + ",conLogo=" + layout.conLogo + ",logoALaDerecha=" + layout.logoALaDerecha
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',TextoComentario='" + layout.textoComentario + "',ComentarioConTitulo=" + layout.comentarioConTitulo + ",ConColNItem=" + layout.conColNItem
                    + ",ConColCodigo=" + layout.conColCodigo + ",OrientacionH=" + layout.orientacionH + ",PorteX=" + layout.porteX + ",PorteY=" + layout.porteY + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVA loadLayoutVA(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            PrintLayoutVA layout = readLayoutVA(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static PrintLayoutVA readLayoutVA(DbSession session) throws SQLException {
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVA");
        rs.next();
        PrintLayoutVA layout = new PrintLayoutVA();
        layout.tipoLetra = rs.getString("TipoLetra");
        layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        layout.textoArribaDet = rs.getString("TextoArribaDet");
        layout.textoAbajoDet = rs.getString("TextoAbajoDet");
        layout.orientacionH = rs.getInt("OrientacionH");
        layout.topeImpY = rs.getInt("topeImpY");
        layout.ahorrarLineas = rs.getInt("ahorrarLineas");
        layout.porteX = rs.getInt("PorteX");
        layout.porteY = rs.getInt("PorteY");
        layout.ajusteX = rs.getInt("AjusteX");
        layout.ajusteY = rs.getInt("AjusteY");
        rs.close();

        rs = stmt.executeQuery("SELECT * FROM FirmaVA ORDER BY Numero");
        while (rs.next()) {
            layout.firmas.add(new FooterItem(
                    rs.getString("Nombre"), rs.getString("Cargo")));
        }
        stmt.close();
        return layout;
    }

    public void saveLayoutVA(DbSession session, PrintLayoutVA layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVA SET tipoLetra='" + layout.tipoLetra + "',DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",topeImpY=" + layout.topeImpY + ",ahorrarLineas=" + layout.ahorrarLineas + ",PorteX=" + layout.porteX + ",PorteY=" + layout.porteY
                    + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);

            // Signature rows are replaced as a whole
            DbHelper.execute(session, "DELETE FROM FirmaVA");
            for (int i = 0; i < layout.firmas.size(); i++)
                DbHelper.execute(session, "INSERT INTO FirmaVA (Numero, Nombre, Cargo) VALUES(" +
                        i + ", '" + ((FooterItem) layout.firmas.get(i)).name + "', '" + ((FooterItem) layout.firmas.get(i)).role + "')");
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVC loadLayoutVC(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Statement stmt = DbHelper.getConnection(session).createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVC");
            rs.next();
            PrintLayoutVC layout = new PrintLayoutVC();
            layout.tipoLetra = rs.getString("TipoLetra");
            layout.titulo = rs.getString("titulo");
            layout.tituloX = rs.getInt("tituloX");
            layout.tituloY = rs.getInt("tituloY");
            layout.porteTitulo = rs.getInt("porteTitulo");
            layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
            layout.textoArribaDet = rs.getString("TextoArribaDet");
            layout.textoAbajoDet = rs.getString("TextoAbajoDet");
            layout.totalY = rs.getInt("TotalY");
            layout.orientacionH = rs.getInt("OrientacionH");
            layout.porteX = rs.getInt("PorteX");
            layout.porteY = rs.getInt("PorteY");
            layout.ajusteX = rs.getInt("AjusteX");
            layout.ajusteY = rs.getInt("AjusteY");
            stmt.close();
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public void saveLayoutVC(DbSession session, PrintLayoutVC layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVC SET tipoLetra='" + layout.tipoLetra + "',titulo='" + layout.titulo + "',tituloX=" + layout.tituloX
                    + ",tituloY=" + layout.tituloY + ",porteTitulo=" + layout.porteTitulo + ",DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",TotalY=" + layout.totalY + ",PorteX=" + layout.porteX + ",PorteY=" + layout.porteY
                    + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVD loadLayoutVD(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Statement stmt = DbHelper.getConnection(session).createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVD");
            rs.next();
            PrintLayoutVD layout = new PrintLayoutVD();
            layout.tipoLetra = rs.getString("TipoLetra");
            layout.titulo = rs.getString("titulo");
            layout.tituloX = rs.getInt("tituloX");
            layout.tituloY = rs.getInt("tituloY");
            layout.porteTitulo = rs.getInt("porteTitulo");
            layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
            layout.textoArribaDet = rs.getString("TextoArribaDet");
            layout.textoAbajoDet = rs.getString("TextoAbajoDet");
            layout.totalY = rs.getInt("TotalY");
            layout.orientacionH = rs.getInt("OrientacionH");
            layout.porteX = rs.getInt("PorteX");
            layout.porteY = rs.getInt("PorteY");
            layout.ajusteX = rs.getInt("AjusteX");
            layout.ajusteY = rs.getInt("AjusteY");
            stmt.close();
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public void saveLayoutVD(DbSession session, PrintLayoutVD layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVD SET tipoLetra='" + layout.tipoLetra + "',titulo='" + layout.titulo + "',tituloX=" + layout.tituloX
                    + ",tituloY=" + layout.tituloY + ",porteTitulo=" + layout.porteTitulo + ",DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",TotalY=" + layout.totalY + ",PorteX=" + layout.porteX + ",PorteY=" + layout.porteY
                    + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVE loadLayoutVE(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            PrintLayoutVE layout = readLayoutVE(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static PrintLayoutVE readLayoutVE(DbSession session) throws SQLException {
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVE");
        rs.next();
        PrintLayoutVE layout = new PrintLayoutVE();
        layout.tipoLetra = rs.getString("TipoLetra");
        layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        layout.textoArribaDet = rs.getString("TextoArribaDet");
        layout.textoAbajoDet = rs.getString("TextoAbajoDet");
        layout.orientacionH = rs.getInt("OrientacionH");
        layout.topeImpY = rs.getInt("topeImpY");
        layout.ahorrarLineas = rs.getInt("ahorrarLineas");
        layout.porteX = rs.getInt("PorteX");
        layout.porteY = rs.getInt("PorteY");
        layout.ajusteX = rs.getInt("AjusteX");
        layout.ajusteY = rs.getInt("AjusteY");
        rs.close();

        rs = stmt.executeQuery("SELECT * FROM FirmaVE ORDER BY Numero");
        while (rs.next()) {
            layout.firmas.add(new FooterItem(
                    rs.getString("Nombre"), rs.getString("Cargo")));
        }
        stmt.close();
        return layout;
    }

    public void saveLayoutVE(DbSession session, PrintLayoutVE layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVE SET tipoLetra='" + layout.tipoLetra + "',DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",topeImpY=" + layout.topeImpY + ",ahorrarLineas=" + layout.ahorrarLineas + ",PorteX=" + layout.porteX
                    + ",PorteY=" + layout.porteY + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);

            DbHelper.execute(session, "DELETE FROM FirmaVE");
            for (int i = 0; i < layout.firmas.size(); i++)
                DbHelper.execute(session, "INSERT INTO FirmaVE (Numero, Nombre, Cargo) VALUES(" +
                        i + ", '" + ((FooterItem) layout.firmas.get(i)).name + "', '" + ((FooterItem) layout.firmas.get(i)).role + "')");
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVS loadLayoutVS(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            PrintLayoutVS layout = readLayoutVS(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static PrintLayoutVS readLayoutVS(DbSession session) throws SQLException {
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVS");
        rs.next();
        PrintLayoutVS layout = new PrintLayoutVS();
        layout.tipoLetra = rs.getString("TipoLetra");
        layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        layout.textoArribaDet = rs.getString("TextoArribaDet");
        layout.textoAbajoDet = rs.getString("TextoAbajoDet");
        layout.orientacionH = rs.getInt("OrientacionH");
        layout.topeImpY = rs.getInt("topeImpY");
        layout.ahorrarLineas = rs.getInt("ahorrarLineas");
        layout.porteX = rs.getInt("PorteX");
        layout.porteY = rs.getInt("PorteY");
        layout.ajusteX = rs.getInt("AjusteX");
        layout.ajusteY = rs.getInt("AjusteY");
        rs.close();

        rs = stmt.executeQuery("SELECT * FROM FirmaVS ORDER BY Numero");
        while (rs.next()) {
            layout.firmas.add(new FooterItem(
                    rs.getString("Nombre"), rs.getString("Cargo")));
        }
        stmt.close();
        return layout;
    }

    public void saveLayoutVS(DbSession session, PrintLayoutVS layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVS SET tipoLetra='" + layout.tipoLetra + "',DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",topeImpY=" + layout.topeImpY + ",ahorrarLineas=" + layout.ahorrarLineas + ",PorteX=" + layout.porteX
                    + ",PorteY=" + layout.porteY + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);

            DbHelper.execute(session, "DELETE FROM FirmaVS");
            for (int i = 0; i < layout.firmas.size(); i++)
                DbHelper.execute(session, "INSERT INTO FirmaVS (Numero, Nombre, Cargo) VALUES(" +
                        i + ", '" + ((FooterItem) layout.firmas.get(i)).name + "', '" + ((FooterItem) layout.firmas.get(i)).role + "')");
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVT loadLayoutVT(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            PrintLayoutVT layout = readLayoutVT(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static PrintLayoutVT readLayoutVT(DbSession session) throws SQLException {
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVT");
        rs.next();
        PrintLayoutVT layout = new PrintLayoutVT();
        layout.tipoLetra = rs.getString("TipoLetra");
        layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        layout.textoArribaDet = rs.getString("TextoArribaDet");
        layout.textoAbajoDet = rs.getString("TextoAbajoDet");
        layout.orientacionH = rs.getInt("OrientacionH");
        layout.topeImpY = rs.getInt("topeImpY");
        layout.ahorrarLineas = rs.getInt("ahorrarLineas");
        layout.porteX = rs.getInt("PorteX");
        layout.porteY = rs.getInt("PorteY");
        layout.ajusteX = rs.getInt("AjusteX");
        layout.ajusteY = rs.getInt("AjusteY");
        rs.close();

        rs = stmt.executeQuery("SELECT * FROM FirmaVT ORDER BY Numero");
        while (rs.next()) {
            layout.firmas.add(new FooterItem(
                    rs.getString("Nombre"), rs.getString("Cargo")));
        }
        stmt.close();
        return layout;
    }

    public void saveLayoutVT(DbSession session, PrintLayoutVT layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);

            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVT SET tipoLetra='" + layout.tipoLetra + "',DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",topeImpY=" + layout.topeImpY + ",ahorrarLineas=" + layout.ahorrarLineas + ",porteX=" + layout.porteX
                    + ",porteY=" + layout.porteY + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);

            DbHelper.execute(session, "DELETE FROM FirmaVT");
            for (int i = 0; i < layout.firmas.size(); i++)
                DbHelper.execute(session, "INSERT INTO FirmaVT (Numero, Nombre, Cargo) VALUES(" +
                        i + ", '" + ((FooterItem) layout.firmas.get(i)).name + "', '" + ((FooterItem) layout.firmas.get(i)).role + "')");
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutTI loadLayoutTI(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            PrintLayoutTI layout = readLayoutTI(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static PrintLayoutTI readLayoutTI(DbSession session) throws SQLException {
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpTI");
        rs.next();
        PrintLayoutTI layout = new PrintLayoutTI();
        layout.tipoLetra = rs.getString("TipoLetra");
        layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        layout.textoArribaDet = rs.getString("TextoArribaDet");
        layout.textoAbajoDet = rs.getString("TextoAbajoDet");
        layout.orientacionH = rs.getInt("OrientacionH");
        layout.topeImpY = rs.getInt("topeImpY");
        layout.ahorrarLineas = rs.getInt("ahorrarLineas");
        layout.porteX = rs.getInt("PorteX");
        layout.porteY = rs.getInt("PorteY");
        layout.ajusteX = rs.getInt("AjusteX");
        layout.ajusteY = rs.getInt("AjusteY");
        rs.close();

        rs = stmt.executeQuery("SELECT * FROM FirmaTI ORDER BY Numero");
        while (rs.next()) {
            layout.firmas.add(new FooterItem(
                    rs.getString("Nombre"), rs.getString("Cargo")));
        }
        stmt.close();
        return layout;
    }

    public void saveLayoutTI(DbSession session, PrintLayoutTI layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);

            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpTI SET tipoLetra='" + layout.tipoLetra + "',DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",topeImpY=" + layout.topeImpY + ",ahorrarLineas=" + layout.ahorrarLineas + ",PorteX=" + layout.porteX
                    + ",PorteY=" + layout.porteY + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);

            DbHelper.execute(session, "DELETE FROM FirmaTI");
            for (int i = 0; i < layout.firmas.size(); i++)
                DbHelper.execute(session, "INSERT INTO FirmaTI (Numero, Nombre, Cargo) VALUES(" +
                        i + ", '" + ((FooterItem) layout.firmas.get(i)).name + "', '" + ((FooterItem) layout.firmas.get(i)).role + "')");
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public LetterLayout2 loadLayoutTA(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            LetterLayout2 layout = loadLetterLayout(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

}
