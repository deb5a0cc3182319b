/*
 * Persists JMS destinations, durable subscribers, messages and per-consumer message states in
 * relational tables reached through a named JDBC pool, and reloads queues from them at startup.
 * The constructor and init check the pool, classify the database from its driver name, and then
 * check, create, seed or upgrade the tables; the detected type picks SQL variants throughout.
 * Message bodies are stored serialized under ids reserved in blocks from a key table, and consumer
 * progress is appended as rows whose highest state counts. A repeating trigger marks messages
 * stable and purges superseded, expired and consumed rows. Optional numbered transaction tables
 * are handed out, drained into the main queue table and released.
 */
package weblogic.jms.server;

import com.sun.java.util.collections.Set;
import com.topcoder.common.DBMS;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.transaction.SystemException;

import weblogic.db.jdbc.DataSet;
import weblogic.db.jdbc.QueryDataSet;
import weblogic.jdbc.common.JdbcServices;
import weblogic.jdbc.common.internal.DriverPackageInfo;
import weblogic.jms.common.BytesMessageImpl;
import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.JMSUtilities;
import weblogic.jms.common.MapMessageImpl;
import weblogic.jms.common.MessageImpl;
import weblogic.jms.common.MessageQueue;
import weblogic.jms.common.MessageWrapper;
import weblogic.jms.common.ObjectMessageImpl;
import weblogic.jms.common.QueueImpl;
import weblogic.jms.common.StreamMessageImpl;
import weblogic.jms.common.TextMessageImpl;
import weblogic.jms.common.TopicImpl;
import weblogic.jms.server.upgrade.UpgradeClassLoader;
import weblogic.jms.server.upgrade.UpgradeHelper;
import weblogic.t3.srvr.T3Srvr;
import weblogic.time.common.Schedulable;
import weblogic.time.common.ScheduledTriggerDef;
import weblogic.time.common.TimeRepeat;
import weblogic.time.common.TimeTriggerException;
import weblogic.time.common.Triggerable;
import weblogic.transaction.utils.TxUtils;
import weblogic.utils.Debug;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Implements the persistent-store contract and the timer callback used by the scavenger. Each
 * instance holds its own prefixed table names, DBMS type and id counter, while the two JDBC
 * drivers are static and shared by every instance.
 */
public class JDBCStore
    implements JMSPersistentStore, Triggerable, DriverPackageInfo 
{
    /**
     * Written to the destType column and, by storeMessage, to the message row's state column;
     * getDestinations maps 0 to a topic and any other value to a queue.
     */
    public static final int JMS_TOPIC = 0;
    public static final int JMS_QUEUE = 1;
    /**
     * One minute in milliseconds (1*60*1000 = 60000), used as the repeat interval when the
     * scavenger trigger is scheduled.
     */
    public static final int SCAVENGE_FREQUENCY = 1*60*1000;
    
    /**
     * Properties passed only to the JTS driver; the constructor fills them so a request waits up
     * to 60 seconds for a connection. The pool driver is called with null instead.
     */
    private Properties		dbProps;
    /**
     * Chooses between setObject/getObject and Java-serialized byte arrays for the message column;
     * checkDbmsType sets it to false for every database type, so the byte-array path is the one
     * taken.
     */
    private boolean 		dbSupportsObjects;
    /**
     * Read from the jmsPoolName parameter; it is part of both connection URLs and is the value
     * getName returns.
     */
    private String			poolName;
    private JdbcServices    jdbcServices;
    
    //DBMS Types
    private static final int UNKNOWN_DBMS     = 0;    
    /**
     * Values for dbmsType, chosen in checkDbmsType from the driver name; they select the SQL
     * dialect variants, the DDL resource in rebuildTables and the key reservation method.
     */
    private static final int ORACLE           = 1;
    private static final int CLOUDSCAPE	      = 2;
    private static final int SYBASE           = 3;
    private static final int MSSQL            = 4;	
    private static final int INFORMIX         = 5;	
    private static final int DB2              = 6;	
    private static final int POSTGRESQL       = 7;	

    private int              dbmsType = UNKNOWN_DBMS;	
    /**
     * Becomes true only after tablesInitialized reports every table present and the stored version
     * current; both purge methods return early while it is false.
     */
    private boolean          dbmsInitialized;
	/**
	 * Guards initScavenger so the trigger is scheduled at most once per store; init also throws
	 * when both this and dbmsInitialized are already set.
	 */
	private boolean			 scavengerStarted = false;
    private boolean			 jmsPoolExists;
    
    // TODO: We need to verify with every restart that first message id 
    // is greater than the max id previously
    private long             jmsMessageId = 0;
    /**
     * Number of message ids reserved per trip to the key table; checkDbmsType sets it to 1000. It
     * must be nonzero before nextMessageId runs, because that method takes the remainder by it.
     */
    private int              messageIdBlockSize;
    /**
     * Static switch read by trigger: when true the stored function named by purgeMessages does the
     * purge, otherwise the SQL statements in purgeMessages() run. It is shared by every store in
     * the JVM.
     */
    private static boolean   use_callable_purge = false;

    private static final boolean debug = false;
    private static final boolean verbose = false;
    private static final boolean showsql = false;

    /**
     * Format version stored in the JMSVersion row of the key table; tablesInitialized runs
     * upgradeMessages whenever the stored value differs from this one.
     */
    private static final int JMS_VERSION = 500;
    
    /**
     * Builds the store from a pool name, an optional table prefix and the size of the transaction
     * table pool, then checks the store. A JMSException from checking, such as a missing pool, is
     * only logged, so construction succeeds and the store stays uninitialized until init; SQL
     * errors are rethrown.
     */
    public JDBCStore(JdbcServices svc, int maxDurableSubscriberTx,
                     Properties params) throws JMSException
    {
        // With a prefix such as "jms." the names become "jms.JMSDestination" and so on; the prefix
        // may also carry catalog and schema parts, which tablesInitialized splits off for its
        // metadata lookup.
        tableNamePrefix	= (String)params.get("jmsTablePrefix");

        if (tableNamePrefix != null) {
            jmsDestination   = tableNamePrefix + jmsDestination;
            jmsConsumer      = tableNamePrefix + jmsConsumer;
            jmsMessage       = tableNamePrefix + jmsMessage;
            jmsMessageQueue  = tableNamePrefix + jmsMessageQueue;
            jmsTableId       = tableNamePrefix + jmsTableId;
            reserveJmsKeys   = tableNamePrefix + reserveJmsKeys;
            purgeMessages    = tableNamePrefix + purgeMessages;
            
            logMessage("Destination Table is " + jmsDestination);
            logMessage("Consumer Table is "    + jmsConsumer);
            logMessage("Message Table is "     + jmsMessage);
            logMessage("MessageQueue Table is "+ jmsMessageQueue);
            logMessage("TableId Table is "     + jmsTableId);
            logMessage("Reserve Key Proc is "  + reserveJmsKeys);
            logMessage("Purge Messages Proc is " + purgeMessages);
        } else {
            // An empty prefix keeps later concatenations, such as the version row name built from
            // tableNamePrefix + "JMSVersion", free of the text "null".
            tableNamePrefix = "";
        }

        try {
            poolName			= (String)params.get("jmsPoolName");
            jdbcServices        = svc;
            dbProps				= new Properties();
            
            dbProps.put("weblogic.jts.waitForConnection.enable","true");
            dbProps.put("weblogic.jts.waitSecondsForConnectionSecs","60");
    		// Must run before checkStore so that tablesInitialized already knows how many
    		// JMSMessageQueueTx tables to look for; a second call throws.
    		setMaxDurableSubscriberTx(maxDurableSubscriberTx);
            checkStore();
            
        } catch (SQLException e) {
            throw JMSUtilities.jmsException("Unexpected SQL Error: "+e.
                    toString(),e);
        } catch (JMSException ex) {
            // Nonfatal warning
            logMessage(ex.getMessage());
        }
    }
	
    /**
     * Hands out the first free numbered transaction table, e.g. JMSMessageQueueTx2 when slots 0
     * and 1 are taken, and keeps it marked until deallocateTxQueue. With no pool configured every
     * caller shares the main queue table. Synchronized together with deallocateTxQueue so two
     * callers never get the same slot.
     */
    public synchronized String allocateTxQueue() throws JMSException
    {
    	if(durableSubscriberTxInUse == null) {
    		return jmsMessageQueue;
    	}
    	
    	for(int i = 0; i < durableSubscriberTxInUse.length; i += 1) {
    		if(durableSubscriberTxInUse[i] == false) {
    			durableSubscriberTxInUse[i] = true;
    			return jmsMessageQueue + "Tx" + i;
    		}
    	}
    	
    	// Every slot is busy; the caller gets an exception instead of waiting for a release.
    	throw new JMSException("Too many Durable Subscriber Transactions");
    }
    
    /**
     * Inverse of objectToBytes: Java deserialization of one message column value; a class that
     * cannot be resolved surfaces as ClassNotFoundException to the callers that reload messages.
     */
    private Object bytesToObject(byte[] bytes) throws IOException,
        ClassNotFoundException
    {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        ObjectInputStream objectInput = new ObjectInputStream(stream);
        return objectInput.readObject();
    }
    
    /**
     * Purge used when use_callable_purge is set: calls the stored function named by purgeMessages
     * with the current time in milliseconds as its cutoff and reads back its numeric result.
     * Failures are only logged, so the timer keeps firing.
     */
    private void callPurgeMessages() {
        if(!initialized()) return;
        String                  sql;
        Connection              myConn = null;
        CallableStatement       cstmt = null;

        try {
            myConn = getConnectionNoTx();
            // JDBC escape syntax for a function call: parameter 1 receives the return value and
            // parameter 2 is the cutoff time bound just below.
            sql = "{? = call "+purgeMessages+" (?)}";
            
            cstmt = myConn.prepareCall(sql);
            cstmt.registerOutParameter(1,Types.NUMERIC);
            cstmt.setLong(2,System.currentTimeMillis());
            
            cstmt.execute();
            // Read as registered: the PostgreSQL driver refuses getInt on a NUMERIC out parameter.
            cstmt.getBigDecimal(1);
        } catch (Exception e) {
            logMessage(e);
        } finally {
            ensureClosed(cstmt);
            ensureClosed(myConn);
        }
    }
    
    /**
     * Classifies the database by the prefix of the driver name in the connection metadata, first
     * match winning, and resets dbSupportsObjects and messageIdBlockSize on every call. An SQL
     * error is logged and leaves dbmsType as it was; a failure to get the connection propagates.
     */
    private void checkDbmsType() throws JMSException 
    {
        Connection    	conn = null;
        
        try {
            conn = getConnection();
            DatabaseMetaData meta = conn.getMetaData();
        	dbSupportsObjects = false;
            messageIdBlockSize = 1000;
            
        	String driverName = meta.getDriverName();
            if (driverName.startsWith("Cloudscape")) {
                dbmsType = CLOUDSCAPE;
                logMessage("DBMS type is Cloudscape");
            }
            else if(driverName.startsWith("Weblogic, Inc. Java-OCI JDBC Driver") ||
               driverName.startsWith("Oracle JDBC driver")) {
                dbmsType = ORACLE;
                logMessage("DBMS type is Oracle");
            }
            else if(driverName.startsWith("jdbc:weblogic:sybase") ||
               driverName.startsWith("jConnect")) {
                dbmsType = SYBASE;
                logMessage("DBMS type is Sybase");
            }
            else if(driverName.startsWith("jdbc:weblogic:microsoft") ||
               driverName.startsWith("jdbc:weblogic:mssqlserver") ||
               driverName.startsWith("MSSQLDriver") ||
               driverName.startsWith("i-net") ||
               driverName.startsWith("weblogic.jdbc.mssqlserver")) {
                dbmsType = MSSQL;
                logMessage("DBMS type is Microsoft SQL Server");
            }
            
            else if(driverName.startsWith("jdbc:weblogic:informix")) {
                dbmsType = INFORMIX;
            }
            
            else if(driverName.startsWith("DB2")) {
                dbmsType = DB2;
                logMessage("DBMS type is DB2");
            }
            else if(driverName.startsWith("libdb2")){
                dbmsType = DB2;
                logMessage("DBMS type is DB2");
            }
            else if (driverName.startsWith("PostgreSQL")) {
                dbmsType = POSTGRESQL;
                logMessage("DBMS type is PostgreSQL");
            }
            else {
                // Unrecognised drivers still use the generic SQL branches, but rebuildTables
                // throws for them, so their tables must already exist.
                dbmsType = UNKNOWN_DBMS;
                logMessage("DBMS type is unknown: "+driverName);
            }
            
            
        } catch (SQLException e) {
            logMessage(e);
        } finally {
            // Any exception on close is swallowed, including the one raised when no connection was
            // obtained.
            try {
                conn.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Check existence of jdbc pool for JMS persistent store.
     */
    private void checkPool() throws JMSException {
	// Reset first so that a failed lookup leaves the flag false; any exception from the pool
	// service is logged and then treated like a missing pool.
	jmsPoolExists = false;
	try {
	    jmsPoolExists = jdbcServices.poolExists(poolName);
	} 
	catch (Exception e) {
	    logMessage(e);
	}
	
	if (!jmsPoolExists) {
	    String message = "JDBC Pool, " + poolName + ", does not exist.";
	    throw new JMSException(message);
	}
    }

    /**
     * Constructor-time check: pool, then DBMS type, which tablesInitialized needs for the DB2
     * schema lookup, then tables. Unlike init it never creates tables or starts the scavenger.
     */
    private void checkStore() throws JMSException, SQLException
    {
	checkPool();
        checkDbmsType();
	
	if (tablesInitialized())
	    dbmsInitialized = true;
    }
           
    // Moves the rows of a transaction queue table into the main
    // message queue table and empties the transaction queue table.
    public void commitQueueState(String queueName) throws JMSException 
    {
        // Null, or the main table itself as returned by allocateTxQueue when no pool is
        // configured, leaves nothing to move.
        if (queueName == null) { return; }
    	if (queueName.equals(jmsMessageQueue)) { return; }
        
    	Connection 	conn = null;
    	Statement 	stmt = null;
        String sql = null;
        
    	try {
            conn = getConnectionNoTx();
            stmt = conn.createStatement();
            // The insert runs before the delete, so a failed copy throws before any row is
            // removed; the selected column order consumerId,messageId,state must match the main
            // table's columns.
            sql = "INSERT INTO "+jmsMessageQueue+" "+
                "SELECT consumerId,messageId,state "+
                "FROM "+queueName;
            
            stmt.execute(sql);
            sql = "DELETE FROM "+queueName;
            stmt.execute(sql);
    	} catch (Exception ex) {
            throw JMSUtilities.jmsException("Error Committing QueueState: "+
                    ex.toString(),ex);
    	} finally {
            ensureClosed(stmt);
            ensureClosed(conn);
    	}
    }

    /**
     * Rebuilds an upgraded message as this version's implementation class by testing each JMS
     * subtype in turn; any other non-null message becomes a plain MessageImpl and null yields
     * null.
     */
    private MessageImpl copyMessage(Message original) throws IOException,
        JMSException
    {
        if(original instanceof BytesMessage) {
            return new BytesMessageImpl((BytesMessage)original);
        }
        else if(original instanceof MapMessage) {
            return new MapMessageImpl((MapMessage)original);
        }
        else if(original instanceof ObjectMessage) {
            return new ObjectMessageImpl((ObjectMessage)original);
        }
        else if(original instanceof StreamMessage) {
            return new StreamMessageImpl((StreamMessage)original);
        }
        else if(original instanceof TextMessage) {
            return new TextMessageImpl((TextMessage)original);
        }
        else if(original != null) {
            return new MessageImpl(original);
        }
        
        return null;
    }
    
    /**
     * Frees a numbered transaction table by parsing the index after the Tx suffix, e.g.
     * JMSMessageQueueTx3 gives slot 3. The shared main table name is accepted and ignored, and any
     * other name is rejected.
     */
    synchronized public void deallocateTxQueue(String queueName)
    	throws JMSException
    {
    	//
    	// Is queueName a transaction queue?
    	//
    	if ((queueName != null) && (queueName.startsWith(jmsMessageQueue+"Tx"))) {
    		// A suffix that is not a number makes parseInt throw NumberFormatException instead of
    		// the JMSException below.
    		int txIndex = Integer.parseInt(queueName.substring((jmsMessageQueue+"Tx").length()));
    		
    		durableSubscriberTxInUse[txIndex] = false;
    		
    		return;
    	}
    	
    	//
    	// Is queueName the one and only, transaction queue?
    	//
    	if ((queueName != null) && (queueName.startsWith(jmsMessageQueue))) {
    		return;
    	}
    	
    	throw new JMSException("Invalid Tx table name: " + queueName);
    }
    
    /**
     * Removes the subscriber row, which must match exactly one row, then all of that consumer's
     * queue-state rows. A count other than one throws before the queue rows are touched; every
     * failure is logged and wrapped.
     */
    public void deleteDurableConsumer(int id) throws JMSException{
        Connection		conn = null;
        Statement		stmt = null;
        String 			sql;
        int 			rows;
        
        try {
            conn = getConnectionNoTx();
            stmt = conn.createStatement();
			
    		sql = "DELETE FROM "+ jmsConsumer +
                  " WHERE consumerId="+id;
            rows = stmt.executeUpdate(sql);
			
            if(rows != 1) {
            	throw new JMSException("Expected to delete 1; deleted "+ rows);
            }
			
            sql = "DELETE FROM "+jmsMessageQueue+" WHERE consumerId="+id;
			
            stmt.close();
            // A new statement is created for the second delete after the first one is closed.
            stmt = conn.createStatement();
            rows = stmt.executeUpdate(sql);
            
        } catch (Exception e) {
			logMessage(e);
			throw JMSUtilities.jmsException("Error deleting durable consumer: "+
											e.toString(),e);
        } finally {
            try {
                stmt.close();
            } catch (Exception e) {}
            
            try {
                conn.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Deletes one message row by id on a JTS connection and returns the affected row count, which
     * is 0 when no row has that id; queue-state rows for the message are not touched here.
     */
    public int deleteMessage(long messageId) throws JMSException {
        Connection		conn = null;
        PreparedStatement       stmt = null;
        
        try {
			conn = getConnection();
			
			// Delete the row from the message table
			String sql = "DELETE FROM "+jmsMessage+" WHERE messageId=?";
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, messageId);

			return stmt.executeUpdate();
        } catch (Exception e) {
			throw JMSUtilities.jmsException("Error Deleting JMSMessage",e);
        } finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
    }
    
    /**
     * Removes a destination row and, when asked, its message rows and its consumers together with
     * their queue-state rows. Queue rows are deleted before consumer rows because the correlated
     * subquery finds them through the consumer table.
     */
    public void destroyDestination(int destId, boolean messages, boolean consumers)
        throws JMSException
    {
        Connection     conn = null;
        Statement      stmt = null;
        String         sql = null;
        ResultSet      rs = null;
        
        try {
            conn = getConnectionNoTx();
            stmt = conn.createStatement();
            sql = "DELETE FROM "+jmsDestination+" WHERE destId = "+destId;
            stmt.execute(sql);
            
            if(messages){
                sql = "DELETE FROM "+jmsMessage+" WHERE destId = "+destId;
                stmt.execute(sql);
            }
            if(consumers){
                sql = "SELECT consumerId FROM "+jmsConsumer +
                    " WHERE destId = "+destId;
            
                rs = stmt.executeQuery(sql);
                sql = "DELETE FROM "+jmsMessageQueue+" WHERE EXISTS "+
                    "(SELECT "+jmsConsumer+".consumerId from "+jmsConsumer+
                    " WHERE "+jmsConsumer+".destId="+destId+
                    " AND   "+jmsConsumer+".consumerId="+
                    jmsMessageQueue+".consumerId)";
            
                stmt.execute(sql);
                sql = "DELETE FROM "+jmsConsumer+" WHERE destId = "+destId;
                stmt.execute(sql);
            }
        } catch (SQLException se) {
            logMessage(se);
            throw new JMSException(se.toString());
        } finally {
            if (stmt != null)
                try { stmt.close(); } catch (Exception ign) {}
            if (conn != null)
                try { conn.close(); } catch (Exception ign) {}
        }
    }

    /**
     * enqueue all messages from a result set to a MessageQueue
     */
    private void enqueueMessages(ResultSet rs, int state, MessageQueue queue)
        throws JMSException, SQLException, IOException, ClassNotFoundException 
    {
        // Reads each row's message column as an object or as serialized bytes according to
        // dbSupportsObjects and appends one wrapper per row, keeping the result order. A null
        // column or a body that is not a MessageImpl throws and stops the load part way.
        while(rs.next()) {
            MessageImpl message =  null;
            
            if (dbSupportsObjects)
                message = (MessageImpl)rs.getObject("message");
            else
                message = (MessageImpl)bytesToObject(rs.getBytes("message"));
            
            // Messages reloaded at state 2 are flagged redelivered; the same state value is also
            // passed on to the wrapper.
            if(state == 2) {
		        message.setJMSRedelivered(true);
            }
	        
            // Stream and bytes messages get their internal state byte set to 2 before being
            // queued; other message types keep theirs.
            if((message instanceof StreamMessageImpl) ||
	              (message instanceof BytesMessageImpl)) {
	            message.setState((byte)2);
	        }
            
            // Every reloaded message is wrapped with -1 as the second argument and the requested
            // state as the third.
            MessageWrapper wrapper =
                new MessageWrapper(message, -1, state);
                
            queue.put(wrapper);
        }
    }

    /**
     * Reads the single MIN, MAX, count row produced by queuedMessages and, when the count is
     * nonzero, queues one placeholder for that id range instead of the bodies. For ids 5 to 42
     * over 30 rows it queues (5, 42, 30). Every path through the loop body returns, so it runs
     * once.
     */
    private void enqueuePlaceholder(ResultSet rs, MessageQueue queue)
        throws JMSException, SQLException, IOException, ClassNotFoundException
    {
        do {
            if(!rs.next()) return;
            
            // DBMS agnostic interface
            long firstId = rs.getLong(1);
            long lastId = rs.getLong(2);
            int size = rs.getInt(3);
            
            // An aggregate over no rows still yields one row, with count 0 and null MIN and MAX
            // that getLong reads as 0, so this test rather than rs.next detects an empty
            // destination.
            if(size == 0) return;
            
            MessagePlaceholder placeholder =
                new MessagePlaceholder(firstId, lastId, size);
                
            queue.put(placeholder);
            
            return;
        }
        while(true);
    }
    /**
     * Close the statement, ignoring any exceptions.
     */
    private void ensureClosed(CallableStatement c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ign) {}
        }
    }
        
    /**
     * Close the connection, ignoring any exceptions.
     */
    private void ensureClosed(Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ign) {}
        }
    }
    
    /**
     * Each resource type has its own null-tolerant close so finally blocks can release resources
     * in any order, including ones never opened.
     */
    private void ensureClosed(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (Exception ign) {}
        }
    }
    private void ensureClosed(ResultSet r) {
        if (r != null) {
            try {
                r.close();
            } catch (Exception ign) {}
        }
    }

    private void ensureClosed(Statement s) {
        if (s != null) {
            try {
                s.close();
            } catch (Exception ign) {}
        }
    }

    /**
     * Execute commands from the file, return false if any errors.
     */
    private boolean executeCommands(Connection conn, String filename) 
	throws JMSException
    {
        // Starts true and is cleared by any statement that fails, so one bad statement turns the
        // result false without stopping the rest of the file.
        boolean allOkay = true;
        InputStream is = null;
        try {
            is = findFile(filename);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String line;
            // Each gathered statement is run on its own statement object; failures inside
            // executeDDL are logged there, and the loop goes on to the next one.
            while ((line = gatherLine(r)) != null) {
                if (!executeDDL(conn, line)) {
                    allOkay = false;
                }
            }
        } catch (FileNotFoundException fe) {
            // A missing resource, a read error or a failure to create or close a statement aborts
            // the whole file instead.
            logMessage(fe);
            throw new JMSException(fe.toString());
        } catch (IOException ie) {
            logMessage(ie);
            throw new JMSException(ie.toString());
        } catch (SQLException se) {
            logMessage(se);
            throw new JMSException(se.toString());
        } finally {
            if (is != null)
                try { is.close(); } catch (Exception ign) {}
        }
        return allOkay;
    }

    /*
     * Execute an SQL statement that is assumed to be a DDL
     * statement (CREATE|DROP|ALTER table).  If it fails, the
     * error is logged and false is returned.
     */
    private boolean executeDDL(Connection conn, String cmd)
	throws JMSException, SQLException
    {
	// Only a failing execute is absorbed; errors from creating or closing the statement propagate
	// as SQLException to executeCommands, which turns them into JMSException.
	boolean allOkay = false;
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(cmd);
	    allOkay = true;
        } 
	catch (SQLException sqle) {
	    logMessage("SQL Error: " + sqle.toString());
	    try {
		logMessage("SQL Error Code: "   + sqle.getErrorCode());
		logMessage("SQL State: " + sqle.getSQLState());
	    }
	    catch (NullPointerException npe) {
		logMessage(npe);
		logMessage("NullPointer Exception attempting to get " +
			   "SQL Error Code or SQL State");
	    }
	    
        } finally {
            stmt.close();
        }
	return allOkay;
    }
    
    /**
     * Return the inputstream for the given filename,
     * looked up as a resource under /weblogic/jms/ddl/.
     */
    private InputStream findFile(String filename)
	throws IOException, JMSException
    {
	// Absolute classpath folder resolved by getResourceAsStream relative to this class's loader; a
	// null stream means no such resource and becomes a JMSException.
	String ddlDirectory = "/weblogic/jms/ddl/";
	InputStream is = getClass().getResourceAsStream(ddlDirectory + filename);
	if (is != null) {
	    return is;
	}
        throw new JMSException("Could not find " + filename);
    }
	

    public void flushTxTables() throws JMSException
    {
    	// Without a configured pool there are no numbered tables to drain.
    	if(durableSubscriberTxInUse == null ) {
    		return;
    	}
    	
    	int len = durableSubscriberTxInUse.length;
    	
    	// Drains every numbered table, in use or not, through commitQueueState; the first failure
    	// throws and leaves the later tables undrained.
    	for(int i = 0; i < len; i += 1) {
    		commitQueueState(jmsMessageQueue+"Tx"+i);
    	}
    }
    
    /**
     * Assembles one SQL statement from the DDL reader: blank lines and lines starting with # are
     * skipped, kept lines are joined with a space, and a line whose last character is a semicolon
     * ends the statement with that semicolon dropped. "CREATE TABLE t (" then "a INT);" gives
     * "CREATE TABLE t ( a INT)". Null comes back only when the reader had no line left at all.
     */
    private String gatherLine(BufferedReader r)
        throws IOException
    {
        String line;
        StringBuffer buffer = null;
        char end = ';';
        
        while ((line = r.readLine()) != null) {
			
            if (buffer == null) {
                buffer = new StringBuffer("");
            }
            if (line.trim().length() <= 0) {
                continue;
            }
            if (line.startsWith("#")) {
                continue;
            }
            // Only a semicolon as the very last character counts, so whitespace after it keeps the
            // statement open into the following lines.
            boolean done = (line.charAt(line.length() - 1) == end);
            buffer.append((done) ? line.substring(0,line.length() - 1) :
                line + " ");
            if (done) break;
        }
        return (buffer != null) ? buffer.toString() : null;
    }
    /**
     * Get messages from the database for a given topic.
     */
    public int getCompressedMessages(MessageQueue queue, long minId,
                                     long maxId, int destinationId)
      throws JMSException
    {
        Connection 		conn = null;
        Statement               stmt = null;
        ResultSet 		rs = null;
        String 			sql;

        try {
            conn = getConnectionNoTx();
            // For POSTGRESQL autocommit is turned off for the read and set back on afterwards, on
            // success and on failure alike; errors from these switches are ignored.
            if(dbmsType == POSTGRESQL){
                try{
                    conn.setAutoCommit(false);
                }catch(Exception ex){}
            }
            stmt = conn.createStatement();
            // Loads the full bodies of one destination whose ids lie in the closed range minId to
            // maxId, in id order, all at state 0; the method returns the queue size afterwards,
            // which counts anything already in the queue.
            sql = "SELECT message,messageId FROM " + jmsMessage +
                " WHERE messageId >= "+minId+" AND   "+
                      "messageId <= "+maxId+" AND   "+
                "destId     = "+destinationId +
                " ORDER BY messageId";
            
            rs = stmt.executeQuery(sql);
        
            enqueueMessages(rs, 0, queue);
            try{
                conn.setAutoCommit(true);
            }catch(Exception ex){}
        }
        catch (Exception e) {
            try{
                conn.setAutoCommit(true);
            }catch(Exception ex){}
            e.printStackTrace();
            throw JMSUtilities.jmsException("Error extracting unstable "+
                                            "messages",e);
        }
        finally {
            try {
                rs.close();
            } catch (Exception e) {}
            try {
                stmt.close();
            } catch (Exception e) {}
            try {
                conn.close();
            } catch (Exception e) {}
        }
        return(queue.size());
    }
    
    private Connection getConnection() throws SQLException
    {
        // Connection through the JTS driver using dbProps; a null from the driver becomes an
        // SQLException, so callers get either a connection or an exception.
        Connection connection = jtsDriver.connect("jdbc:weblogic:jts:"+poolName, dbProps);
        if (connection == null)
	        throw new SQLException("Can not get a Connection");
	    
	    return connection;
    }

    private Connection getConnectionNoTx() throws SQLException
    {
        // Same null handling, but through the pool driver URL with no properties; most reads, DDL
        // and key reservation use this connection.
        Connection connection = poolDriver.connect("jdbc:weblogic:pool:"+poolName,
						   null);
        if (connection == null)
	    throw new SQLException("Can not get a Connection");
	    
        return connection;
    }
	
    public Enumeration getDestinations() throws JMSException
    {
        Connection 	conn = null;
        Statement 	stmt = null;
        ResultSet 	rs = null;
        Vector 		destinations = new Vector();

        try {
            conn = getConnectionNoTx();
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select * from "+jmsDestination);
	        
            while (rs.next()) {
                String  destName = rs.getString("destName");
    		    int type = rs.getInt("destType");
		        
                DestinationImpl dest = null;
		        
                // Only JMS_TOPIC gives a TopicImpl; every other stored type becomes a QueueImpl,
                // and each object gets its stored id so later rows can refer to it.
                if( type == JMS_TOPIC ) {
                    dest = new TopicImpl(destName);
                } 
                else {
                    dest = new QueueImpl(destName);
                }
		        
		        dest.setId(rs.getInt("destId"));
                destinations.addElement(dest);
            }
        } catch (Exception e) {
            throw JMSUtilities.jmsException("Error Getting JMSDestination: "+
                                            e.toString(), e);
        } finally {
            try {
                rs.close();
            } catch (Exception ign) {}
            try {
                stmt.close();
            } catch (Exception ign) {}
            try {
                conn.close();
            } catch (Exception ign) {}
        }
        return(destinations.elements());
    }

    /**
    * Returns an enumeration of destinations with DurableRegistrations.
    */
    public Enumeration getDurableSubscribers(JMSRegistry registry)
        throws JMSException
    {
    	Connection 	conn = null;
	    Statement 	stmt = null;
	    ResultSet 	rs = null;
	    Vector 		subscribers = new Vector();

	    try {
            conn = getConnectionNoTx();
            stmt = conn.createStatement();
            // Joins each consumer to its destination and rebuilds one DurableRegistration per row
            // with its stored id; the topic comes from registry.addDestination, and the instance
            // it returns, cast to TopicImpl, is the one the registration receives.
            rs = stmt.executeQuery("SELECT consumerId,clientName,consumerName,"+
                                   "destName,selector,noLocal FROM "+jmsConsumer+
                                   ", "+jmsDestination+ " WHERE "+jmsConsumer +
				                   ".destId="+jmsDestination+".destId");	
	        while (rs.next()) {
                TopicImpl dest;
                
                dest = (TopicImpl)registry.addDestination(new TopicImpl(rs.getString("destName")));

                DurableRegistration subscriber =
                    new DurableRegistration(rs.getString("selector"),
                                            rs.getBoolean("noLocal"),
                                            rs.getString("clientName"),
                                            rs.getString("consumerName"),
                                            dest, -1, this);
                subscriber.setId(rs.getInt("consumerId"));
                subscribers.addElement(subscriber);
            }
        } catch (Exception e) {
            throw JMSUtilities.jmsException(
                "Error getting durable subscribers: "+
                e.toString(), e);
        } finally {
            try {
                rs.close();
            } catch (Exception ign) {}
            try {
                stmt.close();
            } catch (Exception ign) {}
            try {
                conn.close();
            } catch (Exception ign) {}
        }
        return(subscribers.elements());
    }

    /**
     * Size of the transaction table pool, 0 when none was configured.
     */
    public int getMaxDurableSubscribers() {
    	
    	if(durableSubscriberTxInUse == null) {
    		return 0;
    	}
    	return durableSubscriberTxInUse.length;
    }

    /**
     * Get messages from the database for a given topic or queue with
     * a given state.
     */
    public void getMessages(int destinationId, int state, MessageQueue queue)
        throws JMSException
    {
        Connection 		conn = null;
		
        try {
            // Loads the messages whose latest state for the given id equals state, as
            // selectMessages defines it; errors are logged and wrapped.
            conn = getConnectionNoTx();
            
            selectMessages(conn, destinationId, state, queue);
            
        } catch (Exception e) {
        	logMessage(e);
            throw JMSUtilities.jmsException("Error Querying Messages",e);
        } finally {
	    	try {
                conn.close();
            } catch (Exception e) {}
        }
    }

    public int getMessagesCount(int destinationId, int state)
        throws JMSException 
    {
        Connection  conn = null;
        
        try {
            conn = getConnectionNoTx();
            // Returns the count from selectMessagesCount, which uses the same latest-state filter
            // without loading bodies.
            return selectMessagesCount(conn, destinationId, state);
        }
        catch (Exception e) {
            logMessage(e);
            throw JMSUtilities.jmsException("Error Querying Messages",e);
        }
        finally {
            try {
                conn.close();
            }
            catch (Exception e) {}
        }
    }

    public String getName() { 
        return poolName; 
    } 

    /**
     * Full start-up path: checks pool and type, then either accepts the existing tables or applies
     * the DDL for this DBMS and checks again, and finally starts the scavenger once the tables are
     * usable. A second call after both flags are set throws.
     */
    public void init() throws JMSException {
    	checkPool();
	    checkDbmsType();
        

        if (dbmsInitialized && scavengerStarted)
            throw new JMSException ("already initialized");
	    // tablesInitialized() will check tables and set dbmsInitialized for us.
        if (tablesInitialized())
	        dbmsInitialized = true;
        else {
	        // Tables missing or unusable: apply the DDL, which throws for POSTGRESQL and unknown
	        // drivers.
	        rebuildTables();
	    
	        // one more round to validify tables is required 
	        // before we set dbmsInitialized to true.
	        if (tablesInitialized())
                dbmsInitialized = true;
			else
				dbmsInitialized = false;
		}

		// start the scavenger once the tables are in place
		if (dbmsInitialized && !scavengerStarted)
			initScavenger();
    }
    
    /**
     * Schedules this object's trigger to repeat every SCAVENGE_FREQUENCY milliseconds through the
     * server time service. stableMessages must exist before setStable or trigger runs, and it is
     * created anew on every call.
     */
    public void initScavenger() throws JMSException{

    	stableMessages = new Vector();
    	
    	if(dbmsInitialized && !scavengerStarted) {
			try	{
				scavenger = T3Srvr.getT3Srvr().getT3Services().time().getScheduledTrigger(
                                            new TimeRepeat(SCAVENGE_FREQUENCY), 
                                            this);
				scavenger.schedule();
			}
			catch(TimeTriggerException te)	{
				throw JMSUtilities.jmsException ("Error initializing scavenger: "+te.getMessage(), te);
			}
			
			// Set only after schedule returned, so a schedule that throws can be attempted again
			// by a later call.
			scavengerStarted = true;
            logMessage("Table scavenger initialized");
        }
    }

    public boolean initialized() {
        return dbmsInitialized;
    }
    
    /**
     * Shared by the store and update paths; runs on the caller's connection and leaves closing it
     * to the caller, closing only its own statement.
     */
    private void insertDurableConsumer(int id, String client, String name,
                                       int destId, String selector,
                                       boolean noLocal, Connection conn)
        throws Exception
    {
        String sql = "INSERT INTO "+jmsConsumer+
		" (consumerId,clientName,consumerName,destId,"+
		"selector,noLocal) "+
		" VALUES (?,?,?,?,?,?)";
		
        PreparedStatement ps = null;
		
        try {
            ps = conn.prepareStatement(sql);
			
            ps.setInt (1, id);
            ps.setString (2, client);
            ps.setString(3, name);
            ps.setInt (4, destId);
            ps.setString (5, selector);
            ps.setBoolean (6, noLocal);
			ps.executeUpdate();
		} finally {
            try {
                ps.close();
            } catch (Exception ign) {}
        }
    }

    /**
     * Finds the upgrade jar for an old store version on the class loader, e.g. version 450 gives
     * weblogic/jms/server/upgrade/jms450.jar, and returns the file part of its URL.
     */
    private String jarFile(int version) throws JMSException 
    {
        String name = "weblogic/jms/server/upgrade/jms" + version + ".jar";
        URL url = getClass().getClassLoader().getResource(name);
        if (url != null) { return url.getFile(); }
        else { throw new JMSException("File Not Found: " + name); }
    }
    
    private int jmsVersion() throws SQLException 
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        // Default when the key table has no version row, so a store without one is treated as
        // version 450.
        int version = 450;
        String sql;
        try {
            conn = getConnectionNoTx();
            stmt = conn.createStatement();
            // The row name carries the current prefix, the same form that tablesInitialized seeds
            // and renames.
            sql = "SELECT tableId FROM " + jmsTableId + 
                " WHERE tableName = '" + tableNamePrefix + "JMSVersion'";
            rs = stmt.executeQuery(sql);
            if (rs.next()) { version = rs.getInt("tableId"); }
            return version;
        } finally {
            ensureClosed(stmt);
            ensureClosed(rs);
            ensureClosed(conn);
        }
    }

    /**
     * Log messages via the WebLogic logging service.
     */
    private void logMessage(Exception e) {
        JMSManager.logMessage(e);
    }
    
    /**
     * Log messages via the WebLogic logging service.
     */
    private void logMessage(String message) {
        JMSManager.logMessage(message);
    }

    /**
     * Adds each consumer id that has any queue-state row for the message, boxed as Integer;
     * duplicates are folded by the query and again by the Set.
     */
    public void messageConsumerIds(long messageId, Set consumerIds)
        throws JMSException
    {
        Connection              conn = null;
        PreparedStatement 	ps = null;
        ResultSet               rs = null;
        String                  sql;
        
        // These DBMS types use DISTINCT; all others use unique(), which PostgreSQL rejects.
        if(dbmsType == SYBASE || dbmsType == MSSQL ||
           dbmsType == CLOUDSCAPE || dbmsType == DB2 || dbmsType == POSTGRESQL) {
            sql = "SELECT distinct consumerId FROM "+jmsMessageQueue+
                " WHERE messageId = ? ";
        }
        else {
            sql = "SELECT unique(consumerId) FROM "+jmsMessageQueue+
                " WHERE messageId = ? ";
        }

        try {
            conn = getConnectionNoTx();
            ps = conn.prepareStatement(sql);
            ps.setLong(1,messageId);
            rs = ps.executeQuery();
            while(rs.next()){
                consumerIds.add(new Integer(rs.getInt("consumerId")));
            }
            return;
        } catch (Exception ex) {
            throw JMSUtilities.jmsException("Error Querying JMSMessageQueue",ex);
        } finally {
            try {
                rs.close();
            } catch (Exception ign) {}
            try {
                ps.close();
            } catch (Exception ign) {}
            try {
                conn.close();
            } catch (Exception ign) {}
        }
    }

    /**
     * Hands out ids from the reserved block, fetching a new block whenever the counter sits on a
     * multiple of the block size. From the seeded counter 1 with block 1000 the ids run 1 to 999;
     * at 1000 the next block starting at 1001 is fetched, so multiples of 1000 are never issued.
     * Synchronized so concurrent storeMessage calls never share an id.
     */
    private synchronized long nextMessageId() throws JMSException
    {
        if((jmsMessageId % messageIdBlockSize) == 0l) {
            jmsMessageId = reserveDbKeys(jmsMessage, messageIdBlockSize);
        }
        return jmsMessageId++;
    }

    /**
     * Java-serializes an object to a byte array for the message column; an IOException is logged
     * and wrapped.
     */
    private byte[] objectToBytes(Object object) throws JMSException
    {
        try       {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutput = new ObjectOutputStream(stream);
            objectOutput.writeObject(object);
            return stream.toByteArray();
        }
        catch (IOException e){
            logMessage(e);
            throw JMSUtilities.jmsException("Error serializing object: "+
                                            e.toString(), e);
        }
    }

    /**
     * Scavenger clean-up in four deletes: queue rows superseded by a higher state for the same
     * consumer and message, queue rows of expired messages, state-3 queue rows of stable messages,
     * and stable messages no queue row still needs. Errors are logged rather than thrown, so the
     * next trigger simply tries again.
     */
    private void purgeMessages() {
        if(!initialized()) return;
        String                  sql;
        Connection              myConn = null;
        Statement               stmt = null;
        
        try {
            myConn = getConnectionNoTx();
            stmt = myConn.createStatement();



            // When DBMS.DB is 1, a stored procedure named jmsfix runs in place of the self-join
            // delete below.
            if (DBMS.DB == 1)
              {
                sql =
                    " execute procedure jmsfix() ";
              }
            else
              {
                // For one consumer and message with rows at state 0 and state 2, the state-0 row
                // is removed, leaving only the highest state, which is the row selectMessages
                // treats as current.
                sql =
                    "DELETE FROM "+jmsMessageQueue+" WHERE EXISTS "+
                    "(SELECT * "+
                    " FROM  "+jmsMessageQueue+" MQ1 "+
                    " WHERE "+jmsMessageQueue+".state      < MQ1.state  "+
                    " AND   "+jmsMessageQueue+".messageId  = MQ1.messageId"+
                    "    "+
                    " AND   "+jmsMessageQueue+".consumerId = MQ1.consumerId) ";
              }
            stmt.executeUpdate(sql);
            stmt.close();

            stmt = myConn.createStatement();
            // timeToLive holds the JMSExpiration written by storeMessage; 0 means no expiry and is
            // excluded, so only rows whose expiry lies before the current millisecond clock are
            // dropped.
            sql = "DELETE FROM "+jmsMessageQueue+
                " WHERE EXISTS ("+
                "SELECT "+jmsMessage+".messageId from "+jmsMessage+
                " WHERE "+jmsMessage+".messageId="+jmsMessageQueue+".messageId"+
                " AND "+jmsMessage+".timeToLive < "+
                System.currentTimeMillis()+
                " AND "+jmsMessage+".timeToLive <> 0)";
            if(dbmsType == POSTGRESQL){
                //else PostGreSQL will use int and it overflows
                sql = "DELETE FROM "+jmsMessageQueue+
                    " WHERE EXISTS ("+
                    "SELECT "+jmsMessage+".messageId from "+jmsMessage+
                    " WHERE "+jmsMessage+".messageId="+jmsMessageQueue+".messageId"+
                    " AND "+jmsMessage+".timeToLive < "+
                    "cast("+System.currentTimeMillis()+" as numeric(15,0))" +
                    " AND "+jmsMessage+".timeToLive <> 0)";
            }
            stmt.executeUpdate(sql);
            stmt.close();
            

            stmt = myConn.createStatement();
            // State-3 queue rows are removed once their message row has been marked stable (state
            // 1); the message row itself is left for the last step.
            String deleteSql = "DELETE FROM "+jmsMessageQueue+
                " WHERE state=3"+
                " AND EXISTS (SELECT "+jmsMessage+".messageId FROM "+
                jmsMessage+ " WHERE "+jmsMessage+".messageId="+
                jmsMessageQueue+".messageId"+
                " AND "+jmsMessage+".state = 1)";

            stmt.executeUpdate(deleteSql);
            stmt.close();

            stmt = myConn.createStatement();

            // sql1 matches any queue row for the message other than state 3. sql2 matches a
            // destination of type JMS_QUEUE for the message while the message is unexpired. A
            // state-1 message is deleted only when neither matches.
            String sql1 = 
                "SELECT consumerId " +
                "FROM "+jmsMessageQueue+" "+
                "  WHERE "+jmsMessageQueue+".messageId="+jmsMessage+".messageId "+
                "  AND "+jmsMessageQueue+".state <> 3";

            String sql2 = null;

            if(dbmsType == POSTGRESQL){
                //else PostGreSQL will use int and it overflows
                sql2 = "SELECT destId " +
                    "FROM "+jmsDestination+" "+
                    "  WHERE "+jmsDestination+".destId = "+jmsMessage+".destId " +
                    "   AND destType = "+JMS_QUEUE+
                    "   AND ("+jmsMessage+".timeToLive > cast("+System.currentTimeMillis()+" as numeric(15,0))"+
                    "  OR "+jmsMessage+".timeToLive = 0)";
            }
            else {
                sql2 = "SELECT destId " +
                    "FROM "+jmsDestination+" "+
                    "  WHERE "+jmsDestination+".destId = "+jmsMessage+".destId " +
                    "   AND destType = "+JMS_QUEUE+
                    "   AND ("+jmsMessage+".timeToLive > "+System.currentTimeMillis()+
                    "  OR "+jmsMessage+".timeToLive = 0)";
            }

            // Runs after the state-3 delete, so a stable message whose remaining queue rows were
            // all state 3 can be removed in the same pass.
            deleteSql = "DELETE FROM "+jmsMessage+
                " WHERE state=1"+
                " AND NOT EXISTS ("+sql1+")"+
                " AND NOT EXISTS ("+sql2+")";

            stmt.executeUpdate(deleteSql);
        } catch (Exception e) {
            logMessage(e);
        } finally {
            ensureClosed(stmt);
            ensureClosed(myConn);
        }
    }

    public void queuedMessages(int id, MessageQueue messages)
        throws JMSException 
    {
        Connection 		conn = null;
        PreparedStatement       ps = null;
        ResultSet               rs = null;
        String                  sql = null;
        
        try {
            conn = getConnectionNoTx();
            // Aggregates one destination's messages into a single placeholder instead of loading
            // their bodies; an empty destination queues nothing.
            sql = "SELECT MIN(messageId), MAX(messageId), count(*) FROM " + jmsMessage +
				" WHERE destId = ?";
			
            ps = conn.prepareStatement(sql);
            ps.setInt(1, id);
            rs = ps.executeQuery();
            
            enqueuePlaceholder(rs, messages);
        } catch (Exception e) {
            throw (JMSUtilities.jmsException("Error retrieving JMSMessages: "+
                                             e.getMessage(),e));
        } finally {
            try {
                rs.close();
            } catch (Exception ign) {}
            try {
                ps.close();
            } catch (Exception ign) {}
            try {
                conn.close();
            } catch (Exception ign) {}
        }
    }

    /**
     * Picks the DDL resource for the detected DBMS and applies it on a pool connection. POSTGRESQL
     * and unknown drivers have no entry and throw. Statement failures only produce a warning, and
     * dbmsInitialized is set when the tables then check out.
     */
    private void rebuildTables() throws JMSException
    {
        String ddlFile;
        Connection 	conn = null;
        boolean result = false;

        switch (dbmsType) {
        case ORACLE:
	    ddlFile = "jms_oracle.ddl";
            break;
	case CLOUDSCAPE:
	    ddlFile = "jms_cloudscape.ddl";
	    break;
        case SYBASE:
	    ddlFile = "jms_sybase.ddl";
	    break;
        case MSSQL:
	    ddlFile = "jms_mssql.ddl";
	    break;
	case INFORMIX:
	    ddlFile = "jms_informix.ddl";
	    break;
	case DB2:
	    ddlFile = "jms_db2.ddl";
	    break;
        default:
	    throw new JMSException("Unsupported DBMS");
        }

        try {
            conn = getConnectionNoTx();
            result = executeCommands(conn, ddlFile);
        } catch (SQLException se) {
	    throw new JMSException (se.toString());
	} finally {
	    if (conn != null)
	        try { conn.close(); } catch (Exception ign) {}
	}

	if (tablesInitialized())
	    dbmsInitialized = true;
	
	if (!result)
            logMessage("WARNING: Initialization of JMS Persistent store completed with errors");
    }

    // get 'size' keys and update to in the "JMSTableId" table.
    private long reserveDbKeys(String tableName, int size) throws JMSException {
	// Opens and closes its own pool connection around the three-argument form; SQL errors are
	// wrapped as JMSException.
	Connection conn = null;
	long returnValue;

        try {
	    conn = getConnectionNoTx();
	    returnValue = reserveDbKeys(tableName, size, conn);
        } catch (SQLException se) {
	    throw JMSUtilities.jmsException("Error allocating key for "+
					    tableName, se);
	} finally {
	    try { conn.close(); } catch (Exception ign) {}
	}
	return returnValue;
    }
    
    
    /**
     * Returns the current counter for tableName and advances it by size, so the caller owns the
     * ids from the returned value up to, but not including, that value plus size; counter 1 with
     * size 1000 returns 1 and leaves 1001. Synchronized per store, while the FOR UPDATE row lock
     * orders reservations made through other connections.
     */
    private synchronized long reserveDbKeys(String tableName, int size,
					    Connection conn)
	throws SQLException, JMSException
    {
	long returnValue = 0;
	PreparedStatement selectStmt  = null;
	PreparedStatement updateStmt = null;
	CallableStatement cstmt = null;
	ResultSet rs = null;
	String sql;
	
	try {
	    if (dbmsType == SYBASE || dbmsType == MSSQL) {
		// Special case: keys are reserved by a stored procedure
		sql = "{call " + reserveJmsKeys + " (?,?,?)}";
		cstmt = conn.prepareCall(sql);
		
		// SYBASE binds the size as int and MSSQL as long; the procedure returns the reserved start
		// value in out parameter 3.
		if (dbmsType == SYBASE) {
		    cstmt.setInt(1,size);
		} else {
		    cstmt.setLong(1, size);
		}
		cstmt.setString(2, tableName);
		cstmt.registerOutParameter(3, Types.NUMERIC);

		cstmt.execute();
		returnValue = cstmt.getLong(3);
            
		return returnValue;
	    }
	    
	    // Autocommit is off so the row lock taken by FOR UPDATE holds until the commit that
	    // follows the UPDATE.
	    conn.setAutoCommit(false);
        String reserveSql = "SELECT tableId FROM "+jmsTableId+
			" WHERE tableName = ? FOR UPDATE OF tableId";
        // POSTGRESQL names the table after FOR UPDATE OF rather than a column, and without its
        // schema.
        if(dbmsType == POSTGRESQL)  {
            // Keeps only the text after the last dot, so the table name "jms.JMSTableId" gives
            // "JMSTableId"; without a dot lastIndexOf returns -1 and the whole name is kept.
            reserveSql = "SELECT tableId FROM "+jmsTableId+
			" WHERE tableName = ? FOR UPDATE OF "+jmsTableId.substring(jmsTableId.lastIndexOf('.') + 1); 
        }
    	selectStmt = conn.prepareStatement(reserveSql);
    	
    	selectStmt.setString(1, tableName);
    	
    	rs = selectStmt.executeQuery();
    	if (rs.next())  {
    	    long id = rs.getLong("tableId");
    	    updateStmt =  conn.prepareStatement("UPDATE "+jmsTableId+
						" SET tableId = ? WHERE tableName = ?");
    	    updateStmt.setLong(1, id + size);
    	    updateStmt.setString(2, tableName);
			
			updateStmt.execute();
			conn.commit(); //release update lock
			conn.setAutoCommit(true);
			returnValue = id;
		} else {
            // No counter row exists for this table; tablesInitialized seeds rows only for the
            // destination, consumer and message tables.
            throw new JMSException("Could not allocate id for table: "+
                tableName);
    	}
    } finally {
        ensureClosed(rs);
        ensureClosed(selectStmt);
        ensureClosed(updateStmt);
        ensureClosed(cstmt);
    }
	
    return returnValue;
    }
    
    private void selectMessages(Connection conn, int destId, int state,
                                MessageQueue queue) 
      throws SQLException, JMSException, IOException, ClassNotFoundException
    {		
        // This statement needs to be better tuned
        PreparedStatement stmt = null;
		
        ResultSet rs = null;
        // Selects, in id order, messages with a queue row at the given state for the id and no
        // higher-state row for the same consumer and message, i.e. whose latest state equals
        // state. The destId argument is bound to MQ1.consumerId.
        String sql  = "SELECT "+jmsMessage+".messageId,message "+
            "FROM "+jmsMessage+","+jmsMessageQueue+" MQ1 "+
            "WHERE MQ1.consumerId = ? "+
            "AND MQ1.messageId = "+jmsMessage+".messageId "+
            "AND MQ1.state = ? "+
            "AND NOT EXISTS (SELECT messageId "+
            "from "+jmsMessageQueue+" MQ2 "+
            "where MQ2.consumerId = MQ1.consumerId "+
            "and MQ2.messageId = MQ1.messageId "+
            "and MQ2.state > MQ1.state) "+
            "ORDER BY "+jmsMessage+".messageId";
		
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1,destId);
            stmt.setInt(2,state);
            rs = stmt.executeQuery();
		
            enqueueMessages(rs, state, queue);
        } finally {
            rs.close();
            stmt.close();
        }
    }

    private int selectMessagesCount(Connection conn, int destId, int state) 
        throws SQLException, JMSException, IOException,
        ClassNotFoundException
    {       
        // This statement needs to be better tuned
        PreparedStatement stmt = null;
        
        ResultSet rs = null;
        // Same latest-state filter as selectMessages, counting instead of loading bodies.
        String sql  = "SELECT count("+jmsMessage+".messageId) "+
            "FROM "+jmsMessage+","+jmsMessageQueue+" MQ1 "+
            "WHERE MQ1.consumerId = ? "+
            "AND MQ1.messageId = "+jmsMessage+".messageId "+
            "AND MQ1.state = ? "+
            "AND NOT EXISTS (SELECT messageId "+
            "from "+jmsMessageQueue+" MQ2 "+
            "where MQ2.consumerId = MQ1.consumerId "+
            "and MQ2.messageId = MQ1.messageId "+
            "and MQ2.state > MQ1.state) ";
        
        int count = 0;
        
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1,destId);
            stmt.setInt(2,state);
            rs = stmt.executeQuery();
            // COUNT returns exactly one row even when nothing matches, so the result of next is
            // not checked.
            rs.next();
            count = rs.getInt(1);
        } 
        finally {
            rs.close();
            stmt.close();
        }
        
        return count;
    }
    
    /**
     * Creates the slot array once; a count of zero or less leaves it null, meaning every durable
     * subscriber uses the main queue table.
     */
    private void setMaxDurableSubscriberTx(int maxDurableSubscriberTx) throws JMSException {
    	if (durableSubscriberTxInUse != null) {
    		throw new JMSException("Can't change durableSubscriberTxInUse");
    	}
    	
    	if (maxDurableSubscriberTx <= 0) {
    		return;
    	}
    	if (maxDurableSubscriberTx == 0) {
    		logMessage("Durable subscribers will use default transaction table.");
    	} else {
            logMessage("Durable subscribers will use " +
                       maxDurableSubscriberTx + " transaction tables.");
    	}
		
    	durableSubscriberTxInUse = new boolean[maxDurableSubscriberTx];
    }
    
    public void setStable(Message message) throws JMSException {
    	// Queues a message for the next trigger to mark stable; Vector's own locking shares the
    	// monitor that updateStableMessages takes for its snapshot, so an add cannot interleave
    	// with it.
    	stableMessages.addElement(message);
    }
    
    /**
     * Changes the purge method for every store at once, since the flag is static.
     */
    public static void setUseCallablePurge(boolean newval)
    {
        use_callable_purge = newval;
    }
    
    /**
     * Diagnostic dump of one consumer's queue rows to the log through a QueryDataSet; failures are
     * logged only.
     */
    public void showConsumerQueue(int id)
    {
        Connection 		conn = null;
        PreparedStatement 	ps = null;
        ResultSet 		rs = null;
        DataSet                 ds = null;
        try {
            conn = getConnectionNoTx();
            ps = conn.prepareStatement("select * from " + jmsMessageQueue + " where consumerId = ?");
            ps.setInt(1, id);
            rs = ps.executeQuery();
            ds = new QueryDataSet(rs);
            ds.fetchRecords();
            ds.close();

            logMessage("--------------------------------------------");
            logMessage(jmsMessageQueue + "\n");
            logMessage(ds.toString());
        }
        catch (Exception e) {
            logMessage(e);
        }
        finally {
            ensureClosed(rs);
            ensureClosed(ps);
            ensureClosed(conn);
        }
    }
    
    /**
     * Writes the caller's current transaction and a statement to the debug output; an exception
     * while looking up the transaction is reported there instead of thrown.
     */
    private void showSql(String msg)
    {
        try {
            Debug.say("TX: "+TxUtils.getTransaction());
            Debug.say("SQL: "+msg);
        } catch (Exception ex){
            Debug.say("Exception in showSql: "+ex.getMessage());
        }
        
    }

    /**
     * Logs the full contents of each table listed in tables, with the prefix applied at use;
     * updateQueueState calls it when an insert affects no rows.
     */
    public void showState() {
        Connection 		conn = null;
        Statement 		stmt = null;
        ResultSet 		rs = null;
        DataSet                 ds = null;
        try {
            conn = getConnectionNoTx();
            for (int i=0; i < tables.length; i++) {
                stmt = conn.createStatement();
                rs = stmt.executeQuery("select * from " + tableNamePrefix + tables[i]);
                ds = new QueryDataSet(rs);
                ds.fetchRecords();
                ds.close();

                logMessage("--------------------------------------------");
                logMessage(tableNamePrefix + tables[i] + "\n");
                logMessage(ds.toString());
            }
        } 
        catch (Exception e) {
            logMessage(e);
        }
        finally {
            try {
                rs.close();
            } catch (Exception ign) {}
            try {
                ds.close();
            } catch (Exception ign) {}
            try {
                stmt.close();
            } catch (Exception ign) {}
            try {
                conn.close();
            } catch (Exception ign) {}
        }
    }
    
	// reserves a new destination ID and stores the destination
    public void storeDestination(DestinationImpl destination) throws JMSException {
		Connection 		conn = null;
		PreparedStatement 	ps = null;
		String sql;
		
		try {
			conn = getConnectionNoTx();
			// Reserves one id from the destination counter on the same connection; the id is set
			// on the object before the insert, so a failed insert still leaves the object carrying
			// it.
			int destId = (int)reserveDbKeys(jmsDestination, 1, conn);
			
			sql = "INSERT INTO "+jmsDestination+" (destId,destType,destName) "+
				" VALUES (?,?,?)";
			ps = conn.prepareStatement(sql);
			
			// store destination id in the destination object
			destination.setId(destId);
			ps.setInt(1, destination.getId());
			ps.setInt(2, destination.getType());
			ps.setString(3, destination.getName());
			ps.executeUpdate();
		} catch (Exception e) {
			logMessage(e);
			throw JMSUtilities.jmsException("Error Creating JMSDestination: "+
											e.toString(),e);
		} finally {
			ensureClosed(ps);
			ensureClosed(conn);
		}
    }

    /**
     * Reserves one consumer id and inserts the subscriber row on the same pool connection,
     * returning the new id; on failure the reserved id stays consumed.
     */
    public int storeDurableConsumer(String client, String name, TopicImpl topic,
                                    String selector, boolean noLocal)
      throws JMSException 
    {
        Connection conn = null;
        int        newId = 0;
        try {
            // Generate new JMSConsumer ID and store in Db
            conn = getConnectionNoTx();
            newId = (int)reserveDbKeys(jmsConsumer, 1, conn);
            insertDurableConsumer(newId, client, name, topic.getId(), selector, noLocal, conn);
        } catch (Exception e) {
            throw JMSUtilities.jmsException("Error storing durable consumer: "
                                            + e.toString(), e);
        } finally {
            try {
                conn.close();
            } catch (Exception ign) {}
        }
        return newId;
    }

    /**
     * Assigns the next id to the message, calls its writeObject on a NullOutput, then inserts the
     * row with expiration as timeToLive, the destination id, a type-based state and the body.
     * POSTGRESQL uses a pool connection with its own commit or rollback; other types use the JTS
     * connection.
     */
    public long storeMessage(Message message)
		throws JMSException
	{
		// The id is taken before any database work, so a failed insert leaves that id unused.
		long nextId = nextMessageId();
		
		Connection		conn = null;
		PreparedStatement	psMessage = null;
		
		try {
			if(dbmsType == POSTGRESQL) {
				conn = getConnectionNoTx();
			}
			else {
				conn = getConnection();
			}
			
			if(dbmsType == POSTGRESQL){
				try{
					conn.setAutoCommit(false);
				}catch(Exception ex){}
			}
			
			String messageSql = "INSERT INTO "+jmsMessage+
				" (messageId,timeToLive,destId,state,message) "+
				"VALUES (?,?,?,?,?)";
			
			psMessage = conn.prepareStatement(messageSql);
			
			DestinationImpl destination =
				(DestinationImpl)message.getJMSDestination();

			int destId = destination.getId();
			
			((MessageImpl)message).setId(nextId);

			// A failure in the message's own writeObject aborts the store before the row is
			// inserted.
			NullOutput nullOutput = new NullOutput();
			((MessageImpl)message).writeObject(nullOutput);
			
			psMessage.setLong(1, nextId);
			psMessage.setLong(2, message.getJMSExpiration());
			psMessage.setInt(3, destId);
			// The state column gets JMS_TOPIC (0) for topics and JMS_QUEUE (1) otherwise;
			// unstableMessages reloads rows at 0, and updateStableMessages later sets them to 1.
			psMessage.setInt(4, (destination instanceof Topic) ? JMS_TOPIC : JMS_QUEUE);
            
			if (dbSupportsObjects)
				psMessage.setObject(5, message);
            else
                psMessage.setBytes(5, objectToBytes(message));
			psMessage.executeUpdate();
			
			if(dbmsType == POSTGRESQL){
				try{
					conn.commit();
				}catch(Exception ex){}
				try{
					conn.setAutoCommit(true);
				}catch(Exception ex){}
			}
		}
		catch (Exception ex) {
			if(dbmsType == POSTGRESQL){
				try{
					conn.rollback();
				}catch(Exception _ex){}
				
				try{
					conn.setAutoCommit(true);
				}catch(Exception _ex){}
			}
			
			logMessage(ex);
			throw JMSUtilities.jmsException("Error Storing JMSMessage: "+
				ex.toString(),ex);
		}
		finally {
			ensureClosed(psMessage);
			ensureClosed(conn);
		}
		
		return nextId;
	}

    /**
     * Records a consumer's state for a message as a new row; the message must already carry the id
     * assigned by storeMessage. Rows are only appended here, and purgeMessages later removes the
     * lower-state rows for each consumer and message.
     */
    public void storeMessageQueue(int consumerId, Message message, int state)
		throws JMSException
	{
		Connection		conn = null;
		PreparedStatement	psMessageQueue = null;
		try {
			conn = getConnectionNoTx();

			String messageQueueSql = "INSERT INTO "+jmsMessageQueue+
				" (consumerId,messageId,state) "+
				"VALUES (?,?,?)";
			
			psMessageQueue = conn.prepareStatement(messageQueueSql);
			
			psMessageQueue.setInt(1,consumerId);
			psMessageQueue.setLong(2, ((MessageImpl)message).getId());
			psMessageQueue.setInt(3, state);
			psMessageQueue.executeUpdate();
		} catch(Exception ex){
			throw JMSUtilities.jmsException(jmsMessageQueue+" Insertion Error: "+
				ex.toString(),ex);
		} finally {
			ensureClosed(psMessageQueue);
			ensureClosed(conn);
		}
    }

    /**
     * Returns true only when all five base tables and every configured Tx table exist, JMSTableId
     * holds 0 or 4 rows (or 3 without a version row), and the stored version matches or upgrades
     * successfully. SQL errors are rethrown as JMSException.
     */
    private boolean tablesInitialized() throws JMSException {
        Connection conn = null;
        ResultSet rs = null;
        boolean allOkay =  false;
        
        try {
            conn = getConnection();
            DatabaseMetaData meta = conn.getMetaData();
	    // DB2 lists the tables of the schema named after the connected user in upper case; other
	    // types use catalog and schema parts taken from a dotted prefix, or search every table.
	    if (dbmsType == DB2) {
		String userName = meta.getUserName().toUpperCase();
		
		logMessage("Current DB2 Schema is " + userName);
		
		rs = meta.getTables(null, userName, "%", null);
	    }
	    
        else if (tableNamePrefix != null && tableNamePrefix != "") {

		    // For a prefix "cat.sch." catalog is cat and schema is sch; for "sch." only the schema
		    // is set; a prefix without a dot leaves both null.
		    String catalog = null;
		    String schema  = null;
		    
		    // look for dot if any
		    int firstDot   = tableNamePrefix.indexOf(".");
		    int secondDot  = -1;
		    
		    boolean hasFirstDot = false;
		    boolean hasSecondDot = false;
		    // find second dot if any
		    if (firstDot >= 0) {
                secondDot = tableNamePrefix.indexOf(".", firstDot+1);
                hasFirstDot = true;
		    }
		    if (secondDot >= 0) {
			hasSecondDot = true;
		    } 
		    
		    if (hasSecondDot) {
			catalog = tableNamePrefix.substring(0, firstDot);
			schema  = tableNamePrefix.substring(firstDot + 1, secondDot);		    
			
			// for now only prefix as schema name
		    } else if (hasFirstDot) {
			schema = tableNamePrefix.substring(0, firstDot);
		    } 
		    
		    rs = meta.getTables(catalog, schema, "%", null);
		} else {
		    rs = meta.getTables(null,null,"%",null);
		}
		
		boolean destFound =  false;
		boolean consumerFound =  false;
		boolean messageFound =  false;
		boolean messageQueueFound =  false;
		boolean tableIdFound =  false;
		boolean[] txTableFound = null;
		
		if(durableSubscriberTxInUse != null) {
			txTableFound = new boolean[durableSubscriberTxInUse.length];
		}
		
		// Strip any catalog/schema qualifiers from the prefix so it
		// can be matched against the bare table names in the metadata.
		String prefixString = tableNamePrefix;
		String unprefixedPrefixString = "";
		if (prefixString != null) {
		    int ptr = prefixString.indexOf(".");
		    // Drops everything up to each dot in turn, so "cat.sch.X_" leaves "X_" and an undotted
		    // prefix is kept whole.
		    while (ptr >= 0) {
			prefixString = prefixString.substring(ptr + 1);
			ptr = prefixString.indexOf(".");
		    } 
		    unprefixedPrefixString = prefixString;
		} else {
		    unprefixedPrefixString = "";
		}

		logMessage("Table Prefix is ["+tableNamePrefix+"] " + "["+unprefixedPrefixString+"]");

		// Column 3 of getTables is the table name; matches ignore case because databases may
		// report names in upper case.
		while (rs.next()) {
		    String name = rs.getString(3);
		    if (name.equalsIgnoreCase(unprefixedPrefixString + "JMSDestination")){
			destFound =  true;
		    }
		    if (name.equalsIgnoreCase(unprefixedPrefixString + "JMSConsumer")) {
			consumerFound =  true;
		    }
		    if (name.equalsIgnoreCase(unprefixedPrefixString + "JMSMessage")) {
			messageFound =  true;
		    }
		    if (name.equalsIgnoreCase(unprefixedPrefixString + "JMSMessageQueue")) {
			messageQueueFound =  true;
		    }
		    if (name.equalsIgnoreCase(unprefixedPrefixString + "JMSTableId")) {
			tableIdFound = true;
		    }
		    if (txTableFound != null) {
		    	for(int i = 0; i < txTableFound.length; i += 1) {
		    		// Each configured slot must find its own JMSMessageQueueTxN table, e.g. two
		    		// slots need Tx0 and Tx1.
		    		if (name.equalsIgnoreCase(unprefixedPrefixString + "JMSMessageQueueTx"+i)) {
		    			txTableFound[i] = true;
		    		}
		    	}
		    }
		}
		
		// Without JMSTableId there are no rows to read or seed: init must build the tables first.
		if (tableIdFound == false) {
		    logMessage(jmsTableId + " table does not exist");
		    return false;
		}
		// The renames and the seeding below run in one transaction that is committed once the row
		// count is accepted.
		conn.setAutoCommit(false);
		PreparedStatement selectStmt = conn.prepareStatement("SELECT tableName FROM "+jmsTableId);
		ensureClosed(rs);
		rs = selectStmt.executeQuery();
		int rowCount = 0;
		boolean versionFound = false;
		while (rs.next())  {
		    rowCount++;
		    String newTableName = null;
		    String oldTableName = null;

		    String tableName = rs.getString("tableName");

		    // Rows whose name ends with a base table name are rewritten to the current prefix, so
		    // a store whose prefix changed keeps its counters: "old.JMSMessage" becomes
		    // "new.JMSMessage". "JMSMessageQueue" does not end with "JMSMessage", so it is not
		    // caught by that test.
		    if (tableName.endsWith("JMSDestination")) 
		    {
			newTableName = tableNamePrefix + "JMSDestination";
			oldTableName = "JMSDestination";
		    }
		    if (tableName.endsWith("JMSConsumer")) {
			newTableName = tableNamePrefix + "JMSConsumer";
			oldTableName = "JMSConsumer";
		    }
		    if (tableName.endsWith("JMSMessage")) {
			newTableName = tableNamePrefix + "JMSMessage";
			oldTableName = "JMSMessage";
		    }
		    if (tableName.endsWith("JMSVersion")) {
			newTableName = tableNamePrefix + "JMSVersion";
			oldTableName = "JMSVersion";
			versionFound = true;
		    }
		    if (newTableName != null) {
			PreparedStatement updateStmt = conn.prepareStatement(
                            "UPDATE "+jmsTableId+" SET tableName = '" +
							newTableName + "' WHERE tableName LIKE '%" +
							oldTableName +"'");
			updateStmt.execute();
			ensureClosed(updateStmt);
		    }
		}	
		// An empty table is seeded: the destination, consumer and message counters start at 1, and
		// the version row holds JMS_VERSION. Three counter rows without a version row are a 450
		// store, which the upgrade below handles. Any other row count is rejected.
		if (rowCount == 0) {
			// populate JMS table with key ids
		    Statement insertStmt = conn.createStatement();
		    
		    // Table => Destination ID 
		    insertStmt.execute("INSERT INTO "+jmsTableId+
				       " (tableName, tableId)"+
				       "VALUES ('"+jmsDestination+"', 1)");
		    
		    // Table => Consumer ID 
		    insertStmt.execute("INSERT INTO "+jmsTableId+
				       " (tableName, tableId)"+
				       "VALUES ('"+jmsConsumer+"', 1)");
		    
		    // Table => Message ID 
		    insertStmt.execute("INSERT INTO "+jmsTableId+
				       " (tableName, tableId)"+
				       "VALUES ('"+jmsMessage+"', 1)");
		    
		    // Table => Version 
		    insertStmt.execute("INSERT INTO "+jmsTableId+
				       " (tableName, tableId)"+
				       "VALUES ('" + 
				       tableNamePrefix + "JMSVersion', " + JMS_VERSION+ ")");
		    
		    ensureClosed(insertStmt);
		    
		} else if (rowCount != 4 && (rowCount != 3 || versionFound)) {
		    // Four rows pass; three pass only when none of them is the version row; two rows, or
		    // three including a version row, throw here before the commit.
		    throw new JMSException ("JMSTableId is missing rows");
		}

		ensureClosed(selectStmt);
		conn.commit();
		conn.setAutoCommit(true);

		allOkay =  true;
		
		if (consumerFound == false) {
                    logMessage(jmsConsumer + " table does not exist");
		}
		if (destFound == false) {
                    logMessage(jmsDestination + " table does not exist");
		}
		if (messageFound == false) {
                    logMessage(jmsMessage + " table does not exist");
		}
		if (messageQueueFound == false) {
                    logMessage(jmsMessageQueue + " table does not exist");
		}
		if (tableIdFound == false) {
                    logMessage(jmsTableId + " table does not exist");
		}
		// The flags above only produced log lines; this conjunction decides the result, and a
		// missing numbered table also fails it.
		allOkay = (consumerFound && destFound &&
			   messageFound && messageQueueFound && tableIdFound);
		
		if(txTableFound != null) {
			for(int i = 0; i < txTableFound.length; i += 1) {
				if(txTableFound[i] == false) {
                                    logMessage(jmsMessageQueue+"Tx" + i +
                                               " table does not exist");
					allOkay = false;
				}
			}
		}
		
		if(allOkay) {
			// The version is compared only once every table exists; a failed upgrade makes the
			// store count as uninitialized.
			int jmsVersion = jmsVersion();
			if (jmsVersion != JMS_VERSION) {
				if (upgradeMessages(jmsVersion)) {
                                    logMessage("JMS messages upgraded from "+jmsVersion+" to "+JMS_VERSION);
				}
				else {
                                    logMessage("Failed to upgrade JMS messages from "+jmsVersion+" to "+JMS_VERSION);
					allOkay = false;
				}
			}
		}
	    }
	    catch (SQLException se) {
            logMessage(se);
            se.printStackTrace();
            throw JMSUtilities.jmsException("Unexpected SQL Error: "+
				    se.toString(),se);
	    }
	    finally {
		ensureClosed(rs);
		ensureClosed(conn);
	    }
	    return allOkay;
    }
    
    /**
     * Send a trigger event to the JMS Persistent Store
     */
    public void trigger(Schedulable jmsPersistentStoreTriggerImpl) {
		// Stable marking runs before the purge, so the messages collected since the last tick are
		// already state 1 when the purge queries look for stable rows.
		if(stableMessages.size() > 0) {
			updateStableMessages();
		}
		if (use_callable_purge) {
			callPurgeMessages();
		} else {
			purgeMessages();
		}
    }
    
    /**
     * Get unstable messages from the database.
     */
    public void unstableMessages (MessageQueue queue)
        throws JMSException
    {
        Connection                       conn = null;	
        Statement 			 stmt = null;
        ResultSet			 rs = null;
        String				 sql;
	
        try {
            conn = getConnectionNoTx();
            stmt = conn.createStatement();
            // Reloads every message row still at state 0, across all destinations, in id order,
            // and queues each one at state 0.
            sql  = "SELECT message,messageId FROM " + jmsMessage + 
                " WHERE state = 0" +
                " ORDER BY messageId";
	    
            rs = stmt.executeQuery(sql);
	    
            enqueueMessages(rs, 0, queue);
        } 
        catch (Exception e) {
            logMessage(e);
            throw JMSUtilities.jmsException("Error extracting unstable "+
					    "messages: "+e.toString(),e);
        }
        finally {
            try {
                rs.close();
            } catch (Exception e) {}
            try {
                stmt.close();
            } catch (Exception e) {}
            try {
                conn.close();
            } catch (Exception e) {}
        }
    }
    
    /**
     * Replaces a subscriber by deleting it with its queue-state rows and inserting it again under
     * the same id; the delete and the insert use separate connections.
     */
    public void updateDurableConsumer(int id, String client, String name,
                                      TopicImpl topic, String selector,
                                      boolean noLocal) 
      throws JMSException 
    {
        Connection conn=null;
        
        try {
            deleteDurableConsumer(id);
            conn = getConnectionNoTx();
            insertDurableConsumer(id, client, name, topic.getId(),
                                  selector, noLocal, conn);
        } 
        catch (Exception e) {
            throw JMSUtilities.jmsException("Error storing durable consumer: " +
                                            e.toString(), e);
        } finally {
            try {
                conn.close();
            } catch (Exception ign) {}
        }
    }
    
    /**
     * Appends a state row for the consumer and message to the given transaction table, or to the
     * main table when txQueueName is null, on a JTS connection. The current transaction is read
     * first only for the failure message. A zero row count logs the statement and dumps the tables
     * before throwing.
     */
    public void updateQueueState(int consumerId,long messageId, int state,
                                 String txQueueName)
                                 throws JMSException {
        Connection			conn = null;
		PreparedStatement 	stmt = null;
        String				sql;
        int                                     rowCount = 0;
		String transaction = "";
		
		try {
			transaction = String.valueOf(TxUtils.getTransaction());
		}
		catch (SystemException e){
			throw new JMSException("Unable to get transaction:" + e.getMessage());
		}
		
		try {
            conn = getConnection();

            if(txQueueName == null) {
            	txQueueName = jmsMessageQueue;
            }
            sql = "INSERT INTO "+txQueueName+" "+
                "(state,consumerId,messageId) " +
                "VALUES (?,?,?)";

	    stmt = conn.prepareStatement(sql);

	    stmt.setInt(1,state);
	    stmt.setInt(2,consumerId);
	    stmt.setLong(3,messageId);
            rowCount = stmt.executeUpdate();
    
            if(rowCount == 0) {
                logMessage("FAILED ON: "+sql+", state=: "+state+", consumerId= "+consumerId+", messageId= "+messageId);
                showState();
                throw new JMSException("Could not update queue state");
            }
            Debug.assert_(rowCount > 0);
		}
		catch (Exception e) {
			Debug.say("Transaction at time of update="+transaction);
			throw JMSUtilities.jmsException(jmsMessageQueue+" Update Error: "+
				e.toString(),e);
		} finally {
			ensureClosed(stmt);
            ensureClosed(conn);
		}
    }

	// Marks the collected stable messages in batches of ids.
	private void updateStableMessages() {
		Vector messages;
		
		// Snapshot and clear under the Vector's monitor, so messages added while the updates run
		// wait for the next trigger.
		synchronized(stableMessages){
			messages = (Vector)stableMessages.clone();
			stableMessages.removeAllElements();
		}
		
		Enumeration iterator = messages.elements();
		
		StringBuffer list = new StringBuffer("(");
		
		int batch = 0;
		// Builds comma-separated id lists closed by ")". A full batch holds 101 ids: 100 are
		// appended while batch counts 0 to 99, and the next one closes and flushes the list. The
		// last element always closes the list it falls into, which is then flushed after the loop.
		while(iterator.hasMoreElements()){
			
			long messageId = ((MessageImpl)iterator.nextElement()).getId();
			if(!iterator.hasMoreElements()) {
				list.append(messageId+")");
				break;
			}
			
			if(batch++ < 100) {
				list.append(messageId+",");
			}
			else {
				list.append(messageId+")");
				updateStableMessages(list);
				list = new StringBuffer("(");
				batch = 0;
			}
		}
		updateStableMessages(list);
	}
	
	/**
	 * Sets state 1 on the listed message rows in one statement; errors are logged so the trigger
	 * carries on, and those messages keep their previous state.
	 */
	private void updateStableMessages(StringBuffer list) {
		String sql = "UPDATE "+jmsMessage+
			" SET state = 1"+
			" WHERE messageId IN "+list.toString();
		Connection conn = null;
		Statement stmt = null;
		
		try {
			conn = getConnectionNoTx();
			stmt = conn.createStatement();
			
			stmt.executeUpdate(sql);
		}
		catch (Exception e) {
			logMessage(e);
		}
		finally {
			try {
				stmt.close();
			}
			catch (Exception ign){}
			try {
				conn.close();
			}
			catch (Exception ign){}
		}
	}
    
    /**
     * Upgrade stored JMS messages from an older store version
     * to the current format.
     */
    private boolean upgradeMessages(int version) throws JMSException, SQLException
    {
        // Load the upgrade helper for the given version
        UpgradeHelper helper;
        // Loads UpgradeHelperImpl from the old version's jar through its own class loader,
        // converts each stored body to the current classes and rewrites it, then records the new
        // version. A helper that cannot be loaded makes the upgrade report false without touching
        // any rows.
        try {
            String path = jarFile(version);
            GenericClassLoader cl = new UpgradeClassLoader(path);
            Class c = cl.loadClass("weblogic.jms.server.upgrade.UpgradeHelperImpl");
            helper = (UpgradeHelper)c.newInstance(); 
        } catch(Exception ex) {
            logMessage(ex);
            return false;
        }

        Connection conn = null;
        Connection updateConn = null;
        ResultSet rs = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        String sql, sqlUpdate;
        
        try
        {
            conn = getConnectionNoTx();
            sql = "SELECT " + jmsMessage + ".messageId,message FROM " + jmsMessage + 
                " ORDER BY " + jmsMessage + ".messageId";
            sqlUpdate = "UPDATE " + jmsMessage + " SET message = ? WHERE messageId = ?";
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            
            // Use a second connection, with autocommit off, for the updates
            updateConn = getConnectionNoTx();
            // Updates run on a second connection with autocommit off, while the first connection
            // streams the rows, so every rewritten body commits together with the version row.
            updateConn.setAutoCommit(false);
            
            while (rs.next())  {
                
                // The helper decodes the old bytes, copyMessage rebuilds the result as a current
                // class, and the stored id is restored on the copy.
                MessageImpl msg = copyMessage(helper.bytesToMessage(rs.getBytes("message")));
                
                msg.setId(rs.getLong("messageId"));
                
                // A statement is prepared for each row and closed right after its update.
                pstmt = updateConn.prepareStatement(sqlUpdate);
                pstmt.setBytes(1, objectToBytes(msg));
                pstmt.setLong(2, rs.getLong("messageId"));
                
                pstmt.executeUpdate();
                pstmt.close();
                
                logMessage("Upgraded message: "+rs.getLong("messageId"));
            }
            
            /* update db version id */
            Statement versionStmt = null;
            try
            {
                versionStmt = updateConn.createStatement();
                // A version-450 store has no version row, so one is inserted; newer stores update
                // the row they have.
                if (version == 450) {
                    versionStmt.execute("INSERT INTO " + jmsTableId +
                            " (tableName, tableId)"+
                            "VALUES ('"+tableNamePrefix+"JMSVersion', "+JMS_VERSION+")");
                } else {
                    versionStmt.execute("UPDATE " + jmsTableId +
                            " SET tableId = "+JMS_VERSION+" WHERE tableName = '"+tableNamePrefix+"JMSVersion'");
                }
                
            }
            finally
            {
                ensureClosed(versionStmt);
            }
            
            // commit all changes with the message upgrades
            updateConn.commit(); 
            
            updateConn.close();
        }
        catch (ClassNotFoundException cnf)
        {
            logMessage(cnf);
            return false;
        } 
        catch(IOException io) {
            logMessage(io);
            return false;
        }
        finally
        {
            ensureClosed(rs);
            ensureClosed(stmt);
            ensureClosed(conn);
            ensureClosed(updateConn);
        }
        
        logMessage("Upgrade Succeeded");
        return true;
    }

    /**
     * Messages waiting for the stable mark; created by initScavenger, filled by setStable and
     * drained on each trigger.
     */
    private Vector stableMessages;
    private ScheduledTriggerDef scavenger;
    /**
     * Table names dumped by showState; the prefix is added where they are used.
     */
    private static final String[] tables = {"JMSMessage", "JMSMessageQueue"};
    /**
     * One in-use flag per numbered transaction table, null when none are configured; changed only
     * inside the synchronized allocate and deallocate methods.
     */
    boolean[] durableSubscriberTxInUse = null;
    /**
     * Default names; field initializers run before the constructor body, so the constructor can
     * add the prefix to them.
     */
    private String jmsDestination = "JMSDestination";
    private String jmsConsumer = "JMSConsumer";
    private String jmsMessage = "JMSMessage";
    private String jmsMessageQueue = "JMSMessageQueue";
    private String jmsTableId = "JMSTableId";
    private String reserveJmsKeys = "reserveJmsKeys";
    private String purgeMessages = "JMSPurgeMessages";
    private String tableNamePrefix = null;
    /**
     * Instantiated once per class by name in the static block; a load failure only prints a stack
     * trace and leaves the field null.
     */
    private static Driver jtsDriver = null;
    private static Driver poolDriver = null;

    static {
        try {
            jtsDriver = (Driver)Class.forName("weblogic.jdbc.jts.Driver").newInstance();
            poolDriver = (Driver)Class.forName("weblogic.jdbc.pool.Driver").newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
