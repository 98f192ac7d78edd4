package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.AttendanceRecord;
import facturacion.ent.DocumentType;
import facturacion.ent.Empleado;
import facturacion.ent.Semana;
import reutil.AppException;
import reutil.DateRange;
import reutil.DateUtil;
import reutil.DateValue;
import reutil.DbSession;
import reutil.DbUtil;
import reutil.Permisos;
import reutil.DataTable;
import reutil.SqlFormat;
import reutil.TimeValue;
import reutil.Util;

/**
 * Each Asistencia row holds one employee's day, keyed by idEmpleado and fecha. The public methods
 * that change hours run the same guards inside one transaction: the week exists, it is not CLOSED,
 * it has no CompRemu for the employee, and (for entry and exit times) the employee's estado is not
 * 1. After a change, the rest of that calendar week is recalculated.
 */
public class AttendanceService
{
	/**
	 * Inserts one row per employee except id 1, for each day from fechaIni to fechaFin inclusive.
	 * For example, 10 employees and a 7-day week give 70 inserts. It uses the caller's connection
	 * and opens no transaction of its own.
	 */
	static void createWeekAttendance(DbSession oCon,Semana oSemana) throws SQLException
	{
		//Obtiene todos los empleados salvo el de id 1
		DataTable oTabEmpleado=DbUtil.queryTable(oCon,"SELECT id FROM Empleado WHERE id<>1");

		int idEmpleado;

		//Recorre todos los empleados
		for(int iNE=0; iNE<oTabEmpleado.getRowCount(); iNE++)
		{
			//Obtiene el id del empleado
			idEmpleado=oTabEmpleado.getIntAt(iNE,0);

			//Recorre los dias de la semana
			for(DateValue oDia=oSemana.fechaIni; oDia.compareTo(oSemana.fechaFin)<=0; oDia=DateUtil.addDays(oDia,1))
			{
				//Crea un registro de asistencia con los datos iniciales
				AttendanceRecord oRegAsistencia=new AttendanceRecord();

				// Only date, employee and week are set. Times, minutes and obs keep the defaults
				// of a new AttendanceRecord.
				oRegAsistencia.date=oDia;
				oRegAsistencia.employeeId=idEmpleado;
				oRegAsistencia.weekId=oSemana.id;

				insertAttendance(oCon,oRegAsistencia);
			}
		}
	}

	/**
	 * Adds the employee's rows for every week whose estado is ABIERTO. Unlike
	 * createWeekAttendance, no employee id is excluded here.
	 */
	static void createAttendanceForEmployee(DbSession oCon,int idEmp) throws SQLException
	{
		//Obtiene las semanas abiertas
		DataTable oTabSemanas=DbUtil.queryTable(oCon,"SELECT id FROM Semana WHERE estado="+Semana.ESTADO_ABIERTO);
		Semana oSemana;
		int idSemana;

		//Recorre las semanas
		for(int iNS=0; iNS<oTabSemanas.getRowCount(); iNS++)
		{
			//Obtiene el objeto semana
			idSemana=(Integer)oTabSemanas.getValueAt(iNS,0);
			oSemana=SemanaService.buscarPorId(oCon,idSemana);

			//Recorre los dias de la semana
			for(DateValue oDia=oSemana.fechaIni; oDia.compareTo(oSemana.fechaFin)<=0; oDia=DateUtil.addDays(oDia,1))
			{
				//Crea un registro de asistencia con los datos iniciales
				AttendanceRecord oRegAsistencia=new AttendanceRecord();

				oRegAsistencia.date=oDia;
				oRegAsistencia.employeeId=idEmp;
				oRegAsistencia.weekId=oSemana.id;

				insertAttendance(oCon,oRegAsistencia);
			}
		}
	}


	/**
	 * If there is no row for the date, nothing is written and the transaction still commits
	 * without error. Minutes are computed only when an exit time already exists; otherwise the
	 * stored minute fields are written back as loaded.
	 */
	public void setEntryTime(DbSession oCon,DateValue dteFecha,int idEmp,reutil.SqlTime tmeHora) throws AppException
	{
		// Every failure, including the AppException guards below, goes to handleException with the
		// transaction still open.
		try
		{
			//Indica inicio de transaccion de consultas
			DbUtil.beginTransaction(oCon);

			//Obliga al uso de los procedimientos correctos
			Permisos.check(oCon,0);

			//Obtiene la semana
			Semana oSemana=SemanaService.buscarPorFecha(oCon,dteFecha);

			//Si no existe la semana
			if(oSemana==null)
				//Lanza una excepcion
				throw new AppException("No hay per\u00edodo semanal registrado para la fecha");

			//Si la semana esta cerrada
			if(oSemana.estado==Semana.ESTADO_CERRADO)
				//Lanza una ecepcion
				throw new AppException("La semana est\u00e1 CERRADA");

			//Si estan los comprobantes de remuneraciones para esta semana
			if(CompRemuDao.hasCompRemu(oCon,oSemana.id,idEmp))
				//Anula la operación
				throw new AppException("YA EXISTE COMPROBANTE DE REMUNERACIONES para el empleado en la semana. No se pueden modificar horas de asistencias.");

			//Si el empleado se encuentra inactivo
			if(EmpleadoDao.loadEmpleado(oCon,idEmp).inactivo==1)
			//Anula la operacion
			throw new AppException("El empleado se encuentra INACTIVO.");

			//Carga el registro de asistencia para la fecha
			AttendanceRecord oRegAsistencia=loadAttendance(oCon,idEmp,dteFecha);

			//Si hay un registro de asistencia
			if(oRegAsistencia!=null)
			{
				//Fija la hora de entrada
				oRegAsistencia.entryTime=tmeHora;

				//Si la hora de salida no es nula
				if(oRegAsistencia.exitTime!=null)
				{
					//Si la hora de entrada es mayor o igual a la de salida
					if(oRegAsistencia.entryTime.compareTo(oRegAsistencia.exitTime)>=0)
						//Lanza una excepcion
						throw new AppException("La hora de entrada debe ser previa a la de salida");

					//Obtiene la semana a la que esta asociada la fecha
					DateRange oPerSemana=DateUtil.weekOf(oRegAsistencia.date);

					//Obtiene los feriados de la semana
					Vector vFeriados=FeriadoDao.queryFeriadosBetween(oCon,oPerSemana);

					//Crea un vector para las asistencias previas de la semana
					Vector vAsistenciasHastaDia=new Vector();

					//Si la fecha de inicio de la semana no coincide con la fecha del registro
					if(oRegAsistencia.date.compareTo(oPerSemana.start)!=0)
						//Carga las asistencias entre el inicio de la semana y el dia anterior al del registro
						vAsistenciasHastaDia=loadAttendanceBetween(oCon,oRegAsistencia.employeeId,oPerSemana.start,DateUtil.addDays(oRegAsistencia.date,-1));

					//Calcula los minutos del registro de asistencia
					oRegAsistencia.computeMinutes(vAsistenciasHastaDia,vFeriados);
				}

				//Actualiza el registro de asistencia
				updateAttendance(oCon,oRegAsistencia);

				//Recalcula los minutos de las asistencias posteriores
				recalculateEmployee(oCon,idEmp,dteFecha);
			}

			//Confirma la transaccion
			DbUtil.commitTransaction(oCon);
		}
		//Atrapa las excepciones
		catch(Exception oExc)
		{
			//Propaga la excepcion
			throw DbUtil.handleException(oCon,oExc);
		}
	}

	/**
	 * Both bounds are inclusive and rows come back ordered by fecha. When dteDesde is after
	 * dteHasta the result is an empty Vector.
	 */
	static Vector loadAttendanceBetween(DbSession oCon,int idEmp,DateValue dteDesde,DateValue dteHasta) throws SQLException
	{
		//Crea un vector para los registros
		Vector vRegistros=new Vector();

		Statement st;
		ResultSet rs;
		AttendanceRecord oRegAsistencia;

		//Obtiene la sentencia para hacer la consulta
		st=DbUtil.createStatement(oCon);

		//Ejecuta la consulta
		rs=st.executeQuery("SELECT * FROM Asistencia WHERE idEmpleado="+idEmp
			+" AND fecha>='"+dteDesde.toSqlString()+"'"
			+" AND fecha<='"+dteHasta.toSqlString()+"'"
			+" ORDER BY fecha");

		//Recorre los resultados
		while(rs.next())
		{
			//Lee el reegistro actual como objeto asistencia
			oRegAsistencia=readAttendance(oCon,rs);

			//Agrega el item al vector
			vRegistros.add(oRegAsistencia);
		}

		//Cierra la sentencia
		st.close();

		//Devuelve el vector con los registros
		return(vRegistros);
	}

	/**
	 * Mirrors setEntryTime, but the later days of the week are recalculated only when an entry
	 * time is present.
	 */
	public void setExitTime(DbSession oCon,DateValue dteFecha,int idEmp,reutil.SqlTime tmeHora) throws AppException
	{
		// Every failure, including the AppException guards below, goes to handleException with the
		// transaction still open.
		try
		{
			//Indica inicio de transaccion de consulta
			DbUtil.beginTransaction(oCon);

			//Obliga al uso de los procedimientos correctos
			Permisos.check(oCon,0);

			//Obtiene la semana
			Semana oSemana=SemanaService.buscarPorFecha(oCon,dteFecha);

			//Si no existe la semana
			if(oSemana==null)
				//Lanza una excepcion
				throw new AppException("No hay per\u00edodo semanal registrado para la fecha");

			//Si esta cerrada
			if(oSemana.estado==Semana.ESTADO_CERRADO)
				//Lanza una excepcion
				throw new AppException("La semana est\u00e1 CERRADA");

			//Si ya existen comprobantes para esta semana
			if (CompRemuDao.hasCompRemu(oCon,oSemana.id,idEmp))
				//Anula la operación
  				throw new AppException("YA EXISTE COMPROBANTE DE REMUNERACIONES para el empleado en la semana. No se pueden modificar horas de asistencias.");

			//Si el empleado se encuentra inactivo
			if(EmpleadoDao.loadEmpleado(oCon,idEmp).inactivo==1)
			//Anula la operacion
			throw new AppException("El empleado se encuentra INACTIVO.");

			//Carga el registro de asistencia para la fecha indicada
			AttendanceRecord oRegAsistencia=loadAttendance(oCon,idEmp,dteFecha);

			//Si se encuentra un registro de asistencia
			if(oRegAsistencia!=null)
			{
				//Fija la hora de salida
				oRegAsistencia.exitTime=tmeHora;

				//Si la hora de entrada no es nula
				if(oRegAsistencia.entryTime!=null)
				{
					//Si la hora de entrada es mayor o igual a la de salida
					if(oRegAsistencia.entryTime.compareTo(oRegAsistencia.exitTime)>=0)

						//Lanza una excepcion
						throw new AppException("La hora de salida debe ser posterior a la de entrada");

					//Obtiene la semana asociada al registro
					DateRange oPerSemana=DateUtil.weekOf(oRegAsistencia.date);

					//Obtiene los feriados de la semana
					Vector vFeriados=FeriadoDao.queryFeriadosBetween(oCon,oPerSemana);

					//Crea un vector para las asistencias previas de la semana
					Vector vAsistenciasHastaDia=new Vector();

					//Si la fecha de inicio de la semana no es la fecha del registro
					if(oRegAsistencia.date.compareTo(oPerSemana.start)!=0)
						//Carga los registros de asistencia entre el inicio de la semana y el dia anterior al del registro
						vAsistenciasHastaDia=loadAttendanceBetween(oCon,oRegAsistencia.employeeId,oPerSemana.start,DateUtil.addDays(oRegAsistencia.date,-1));

					//Calcula los minutos de la asistencia
					oRegAsistencia.computeMinutes(vAsistenciasHastaDia,vFeriados);
				}

				//Actualiza el registro de asistencia
				updateAttendance(oCon,oRegAsistencia);

				//Si se ha cargado la hora de entrada
				if(oRegAsistencia.entryTime!=null)
					//Recalcula las horas de las asistencias del empleado
					recalculateEmployee(oCon,idEmp,dteFecha);
			}

			//Indica confirmacion de la transaccion de consultas
			DbUtil.commitTransaction(oCon);
		}
		//Atrapa las excepciones
		catch(Exception oExc)
		{
			//Propaga la excepcion
			throw DbUtil.handleException(oCon,oExc);
		}
	}

	/**
	 * Uses beginWork/commitWork rather than beginTransaction. It checks only that the week exists,
	 * so observations can still be edited in a CLOSED week or after a CompRemu. If no row exists
	 * for the date, no update runs and no error is raised.
	 */
	public void setObservation(DbSession oCon,DateValue dteFecha,int idEmp,String sObservacion) throws AppException
	{
		// The observation goes in as a bound parameter after cleanText, not as part of the SQL
		// string.
		try
		{
			//Indica inicio de una transaccion de consultas
			DbUtil.beginWork(oCon);

			//Obliga al uso de los procedimientos correctos
			Permisos.check(oCon,0);

			//Obtiene la observacion preparada para la sentencia
			sObservacion=Util.cleanText(sObservacion);

			//Trata de obtener la semana
			Semana oSemana=SemanaService.buscarPorFecha(oCon,dteFecha);

			//Si no existe la semana
			if(oSemana==null)
				//Lanza una excepcion
				throw new AppException("No hay per\u00edodo semanal registrado para la fecha");

			//Trata de cargar el registro de asistencia asociado a los datos
			AttendanceRecord oRegAsistencia=loadAttendance(oCon,idEmp,dteFecha);

			//Si el registro de asistencia no es nulo
			if(oRegAsistencia!=null)
				//Actualiza el registro de asistencia con la observacion
				executeUpdateWithText(oCon,"UPDATE Asistencia SET obs=?"
					+" WHERE idEmpleado="+idEmp+" AND fecha='"+dteFecha.toSqlString()+"'",sObservacion);

			//Indica confirmacion de la transaccion de consultas
			DbUtil.commitWork(oCon);
		}
		//Atrapa las excepciones
		catch(Exception oExc)
		{
			//Propaga la excepcion
			throw DbUtil.handleException(oCon,oExc);
		}
	}

	/**
	 * Only the first matching row is read. Returns null when the employee has no row for that
	 * date.
	 */
	static AttendanceRecord loadAttendance(DbSession oCon,int idEmp,DateValue dteFecha) throws SQLException
	{
		Statement st;
		ResultSet rs;
		AttendanceRecord oRegAsistencia;

		//Obtiene la sentencia para hacer la consulta
		st=DbUtil.createStatement(oCon);

		//Ejecuta la consulta
		rs=st.executeQuery("SELECT * FROM Asistencia WHERE idEmpleado="+idEmp
			+" AND fecha='"+dteFecha.toSqlString()+"'");

		//Si tiene resultados
		if(rs.next())
			//Obtiene el registro de asistencia
			oRegAsistencia=readAttendance(oCon,rs);
				//Si no
		else

			//Indica que el registro de asistencia es nulo
			oRegAsistencia=null;

		//Cierra la sentencia
		st.close();

		//Si existe el registro de asistencia, lo devuelve. si no, devuelve null
		return(oRegAsistencia);
	}

	/**
	 * Reads the current row only; the caller owns the cursor and advances it.
	 */
	static AttendanceRecord readAttendance(DbSession oCon,ResultSet rs) throws SQLException
	{
		AttendanceRecord oRegAsistencia=new AttendanceRecord();

		//Obtiene los datos
		oRegAsistencia.employeeId=rs.getInt("idEmpleado");
		oRegAsistencia.date=DateValue.read(rs,"fecha");
		oRegAsistencia.entryTime=TimeValue.read(rs,"horaIni");
		oRegAsistencia.exitTime=TimeValue.read(rs,"horaFin");
		oRegAsistencia.totalMinutes=rs.getInt("minutosTotales");
		oRegAsistencia.lunchMinutes=rs.getInt("minutosColacion");
		oRegAsistencia.workedMinutes=rs.getInt("minutosTrabajados");
		oRegAsistencia.normalMinutes=rs.getInt("minutosNormales");
		oRegAsistencia.extraMinutes=rs.getInt("minutosExtra");
		oRegAsistencia.weekId=rs.getInt("idSemana");
		oRegAsistencia.obs=rs.getString("obs");

		//Devuelve el registro
		return(oRegAsistencia);
	}

	/**
	 * String.valueOf turns a null obs into the text "null", and that text is what gets stored.
	 */
	static void insertAttendance(DbSession oCon,AttendanceRecord oRegAsistencia) throws SQLException
	{
		//Realiza la insercion
		executeUpdateWithText(oCon,"INSERT INTO Asistencia"
			+" (idEmpleado, fecha, horaIni, horaFin, minutosTotales, minutosColacion, minutosTrabajados,"
			+" minutosNormales, minutosExtra, idSemana, obs) VALUES ("
			+oRegAsistencia.employeeId+", "
			+SqlFormat.dateLiteral(oRegAsistencia.date)+", "
			+TimeValue.toSql(oRegAsistencia.entryTime)+", "
			+TimeValue.toSql(oRegAsistencia.exitTime)+", "
			+oRegAsistencia.totalMinutes+", "
			+oRegAsistencia.lunchMinutes+", "
			+oRegAsistencia.workedMinutes+", "
			+oRegAsistencia.normalMinutes+", "
			+oRegAsistencia.extraMinutes+", "
			+SqlFormat.numberLiteral((long)oRegAsistencia.weekId)+", "
			+"?"
			+")",String.valueOf(oRegAsistencia.obs));
	}

	/**
	 * The SQL must contain exactly one "?" placeholder, which receives sTexto. The Statement
	 * exists only to reach its Connection. The PreparedStatement is closed first, then the
	 * Statement, on both success and failure.
	 */
	private static void executeUpdateWithText(DbSession oCon,String sSql,String sTexto) throws SQLException
	{
		//Obtiene la sentencia para acceder a la conexion
		Statement st=DbUtil.createStatement(oCon);

		try
		{
			//Prepara la sentencia con el texto como parametro
			PreparedStatement ps=st.getConnection().prepareStatement(sSql);

			try
			{
				ps.setString(1,sTexto);
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
		finally
		{
			st.close();
		}
	}

	/**
	 * Rows are matched on employee and date only. idSemana is overwritten with the record's
	 * weekId. obs goes through String.valueOf, so null is written as "null".
	 */
	static void updateAttendance(DbSession oCon,AttendanceRecord oRegAsistencia) throws SQLException
	{
		//Realiza la actualizacion
		executeUpdateWithText(oCon,"UPDATE Asistencia SET "
			+"horaIni="+TimeValue.toSql(oRegAsistencia.entryTime)+", "
			+"horaFin="+TimeValue.toSql(oRegAsistencia.exitTime)+", "
			+"minutosTotales="+oRegAsistencia.totalMinutes+", "
			+"minutosColacion="+oRegAsistencia.lunchMinutes+", "
			+"minutosTrabajados="+oRegAsistencia.workedMinutes+", "
			+"minutosNormales="+oRegAsistencia.normalMinutes+", "
			+"minutosExtra="+oRegAsistencia.extraMinutes+", "
			+"idSemana="+SqlFormat.numberLiteral((long)oRegAsistencia.weekId)+", "
			+"obs=? "
			+"WHERE idEmpleado="+oRegAsistencia.employeeId+" "
			+"AND fecha="+SqlFormat.dateLiteral(oRegAsistencia.date),
			String.valueOf(oRegAsistencia.obs)
			);
	}

	/**
	 * Unlike setEntryTime, a missing row is an error here, and the employee's estado is not
	 * checked.
	 */
	public void clearTimes(DbSession oCon,int idEmp,DateValue dteFecha) throws AppException
	{
		try
		{
			//Indica inicio de transaccion de consultas
			DbUtil.beginTransaction(oCon);

			//Obliga al uso de los procedimientos correctos
			Permisos.check(oCon,0);

			//Trata de obtener la semana
			Semana oSemana=SemanaService.buscarPorFecha(oCon,dteFecha);

			//Si no existe
			if(oSemana==null)
				//Lanza una excepcion
				throw new AppException("No existe semana definida para la fecha.");

			//Si la semana esta cerrada
			if(oSemana.estado==Semana.ESTADO_CERRADO)
				//Lanza una excepcion
				throw new AppException("La semana correspondiente se encuentra CERRADA.");

			//Si ya existen comprobantes de remuneraciones para esta semana
			if(CompRemuDao.hasCompRemu(oCon,oSemana.id,idEmp))
				//Anula la operacion
				throw new AppException("YA EXISTE COMPROBANTE DE REMUNERACIONES para el empleado en la semana. No se pueden modificar horas de asistencias.");

			//Trata de cargar el registro de asistencia
			AttendanceRecord oRegAsistencia=loadAttendance(oCon,idEmp,dteFecha);

			//Si no existe
			if(oRegAsistencia==null)
				//Lanza una excepcion
				throw new AppException("NO EXISTE registro habilitado para registrar asistencia.");

			//Limpia las horas iniciales y finales
			oRegAsistencia.exitTime=null;
			// computeMinutes gets empty lists instead of the week's earlier days and holidays.
			// recalculateEmployee then recomputes this same row with the real lists, because its
			// range starts at dteFecha.
			oRegAsistencia.entryTime=null;

			//Calcula los minutos con horas en null
			oRegAsistencia.computeMinutes(new Vector(),new Vector());

			//Actualiza el registro
			updateAttendance(oCon,oRegAsistencia);

			//Recalcula los minutos de las asistencias de la semana del empleado desde la fecha actual
			recalculateEmployee(oCon,idEmp,dteFecha);

			//Indica confirmacion de la transaccion de consultas
			DbUtil.commitTransaction(oCon);
		}
		//Atrapa las excepciones
		catch(Exception oExc)
		{
			//Propaga la excepcion
			throw DbUtil.handleException(oCon,oExc);
		}
	}

	/**
	 * Same guards as clearTimes; the entry time is kept.
	 */
	public void clearExitTime(DbSession oCon,int idEmp,DateValue dteFecha) throws AppException
	{
		try
		{
			//Indica inicio de una transaccion de consultas
			DbUtil.beginTransaction(oCon);

			//Obliga al uso de los procedimientos correctos
			Permisos.check(oCon,0);

			//Obtiene la semana asociada con la fecha
			Semana oSemana=SemanaService.buscarPorFecha(oCon,dteFecha);

			//Si no existe
			if(oSemana==null)
				//Lanza una excepcion
				throw new AppException("No existe semana definida para la fecha.");

			//Si la semana esta cerrada
			if(oSemana.estado==Semana.ESTADO_CERRADO)
				//Lanza una excepcion
				throw new AppException("La semana correspondiente se encuentra CERRADA.");

			//Si ya existen comprobantes de remuneraciones
			if(CompRemuDao.hasCompRemu(oCon,oSemana.id,idEmp))
				//Anula la operacion
				throw new AppException("YA EXISTE COMPROBANTE DE REMUNERACIONES para el empleado en la semana. No se pueden modificar horas de asistencias.");

			//Trata de cargar el registro de asistencia asociado a los datos
			AttendanceRecord oRegAsistencia=loadAttendance(oCon,idEmp,dteFecha);

			//Si no existe
			if(oRegAsistencia==null)
				//Lanza una excepcion
				throw new AppException("NO EXISTE registro habilitado para registrar asistencia.");

			//Limpia la hora final
			oRegAsistencia.exitTime=null;

			//Calcula los minutos con la nueva configuracion de horas
			oRegAsistencia.computeMinutes(new Vector(),new Vector());

			//Actualiza el registro
			updateAttendance(oCon,oRegAsistencia);

			//Recalcula los minutos de las asistencias de la semana del empleado desde la fecha
			recalculateEmployee(oCon,idEmp,dteFecha);

			//Indica confirmacion de la transaccion de consultas
			DbUtil.commitTransaction(oCon);
		}
		//Atrapa las excepciones
		catch(Exception oExc)
		{
			//Propaga la excepcion
			throw DbUtil.handleException(oCon,oExc);
		}
	}

	/**
	 * Each employee is recalculated only from dteDesde to the end of that date's week.
	 */
	static void recalculateAllEmployees(DbSession oCon,DateValue dteDesde) throws SQLException
	{
		//Obtiene todos los empleados
		Vector vEmpleados=EmpleadoDao.queryEmpleados(oCon,DocumentType.TIPO_EMPLEADO,-1,false);

		//Recorre el vector de empleados
		for(int iNE=0; iNE<vEmpleados.size(); iNE++)
			//Recalcula los minutos de los registros de asistencia
			recalculateEmployee(oCon,((Empleado)vEmpleados.get(iNE)).id,dteDesde);
	}

	/**
	 * Covers dteDesde through the end of its week; later weeks are not touched. Earlier days are
	 * reloaded for every row, so each row sees rows already updated in this loop. Example: with a
	 * Monday–Sunday week and dteDesde on Wednesday, Thursday's computation reads Monday to
	 * Wednesday, including the Wednesday just written. If dteDesde is the first day of the week,
	 * the first row's earlier range ends before it starts and comes back empty.
	 */
	static void recalculateEmployee(DbSession oCon,int idEmp,DateValue dteDesde) throws SQLException
	{
		//Obtiene el periodo semanal de la fecha
		DateRange oPerRango=DateUtil.weekOf(dteDesde);

		//Obtiene los registros de asistencia desde la fecha indicada
		Vector vRegistros=loadAttendanceBetween(oCon,idEmp,dteDesde,oPerRango.end);

		AttendanceRecord oRegAsistencia;

		//Recorre los registros desde la fecha indicada
		for(int iDR=0; iDR<vRegistros.size(); iDR++)
		{
			//Obtiene el registro de asistencia
			oRegAsistencia=(AttendanceRecord)vRegistros.get(iDR);

			//Calcula los minutos del registro
			oRegAsistencia.computeMinutes(loadAttendanceBetween(oCon,idEmp,oPerRango.start,DateUtil.addDays(oRegAsistencia.date,-1)),FeriadoDao.queryFeriadosBetween(oCon,oPerRango));

			//Actualiza el registro
			updateAttendance(oCon,oRegAsistencia);
		}
	}


}
