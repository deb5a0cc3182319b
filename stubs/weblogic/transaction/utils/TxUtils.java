// Stand-in for the host server's transaction utilities. There is no transaction manager, so no
// thread is ever in a transaction.
package weblogic.transaction.utils;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class TxUtils {
    public static Transaction getTransaction() throws SystemException {
        return null;
    }
}
