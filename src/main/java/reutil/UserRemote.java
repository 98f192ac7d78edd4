package reutil;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/** Remote interface of the users' service, bound as "Usuario". */
public interface UserRemote extends Remote {

    DataTable listUsers(DbSession session, int status) throws RemoteException, AppException;

    DataTable listLowPriceAuthorizedUsers(DbSession session, int branchId) throws RemoteException, AppException;

    DataTable listNoCreditSaleAuthorizedUsers(DbSession session, int branchId) throws RemoteException, AppException;

    void updateAuthEmail(DbSession session, String nick, String email) throws RemoteException, AppException;

    FileEntry createBackupZip(DbSession session, Vector companies, int type, char[] password, boolean isFolderBackup) throws RemoteException, AppException;

    void createUser(DbSession session, UserData data, Vector permissions, Vector connectionHours, Vector connectedPcs, Vector otherCompanyListAccess, Vector otherCompanyStockAccess, Vector lowPriceAuthorizedBranches, Vector noCreditSaleAuthorizedBranches) throws RemoteException, AppException;

    void updateUser(DbSession session, UserData data, String originalNick, Vector permissions, Vector connectionHours, Vector connectedPcs, Vector otherCompanyListAccess, Vector otherCompanyStockAccess, Vector lowPriceAuthorizedBranches, Vector noCreditSaleAuthorizedBranches) throws RemoteException, AppException;

    Vector getNoCreditSaleBranches(DbSession session, String nick) throws RemoteException, AppException;

    Vector getUserPermissions(DbSession session, String nick) throws RemoteException, AppException;

    Vector listAvailablePermissions(DbSession session) throws RemoteException, AppException;

    Vector getConnectionHours(DbSession session, String nick) throws RemoteException, AppException;

    Vector getConnectedPcs(DbSession session, String nick) throws RemoteException, AppException;

    Vector getLowPriceBranches(DbSession session, String nick) throws RemoteException, AppException;

    DbSession login(DbSession timeSession) throws RemoteException, AppException;

    UserData getUser(DbSession session, String nick) throws RemoteException, AppException;

    String getUserName(DbSession session, String nick) throws RemoteException, AppException;

    void deleteUser(DbSession session, String nick) throws RemoteException, AppException;

    void setVerificationSettings(DbSession session, int checkStation, int checkSchedule) throws RemoteException, AppException;

    int getStationVerification(DbSession session) throws RemoteException, AppException;

    int getScheduleVerification(DbSession session) throws RemoteException, AppException;

    void changePassword(DbSession session, String newPassword) throws RemoteException, AppException;

    Vector searchByName(String filter) throws RemoteException, AppException;

    void saveLogos(DbSession session, Vector logos) throws RemoteException, AppException;

    Vector listLogos(DbSession session) throws RemoteException, AppException;

    String findLowPriceAuthorizer(DbSession session, String code) throws RemoteException, AppException;

    String findNoCreditSaleAuthorizer(DbSession session, String code) throws RemoteException, AppException;
}
