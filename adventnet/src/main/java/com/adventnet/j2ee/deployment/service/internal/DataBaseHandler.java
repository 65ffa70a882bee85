/*
 * Runs deployment reads and writes through DataAccess and brackets the writes in a container
 * UserTransaction found under the JNDI name "UserTransaction". One lazily created instance is
 * shared through getHandler. Write methods call beginTransaction, do their DataAccess work, then
 * commitTransaction; on failure they log, call rollback and rethrow, except handleUninstallation,
 * which records and logs instead. The thread-local begin count lets these calls nest, so only the
 * outermost begin commits or rolls back. handleInstallation checks a descriptor against stored
 * rows before adding its appvo.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

public class DataBaseHandler{

		/**
		 * Shared instance, created on the first getHandler call.
		 */
		private static DataBaseHandler handler;

		private Logger logger = Logger.getLogger(getClass().getName());

		private UserTransaction userTransaction;

		private InitialContext ctx;
		{
			// The instance initializer runs before the constructor body, so ctx exists when the
			// constructor looks up the transaction.
			ctx=new InitialContext();
		}

		//threadlocal variable that holds how many begins are open on the transaction this handler began on the thread (null when it began none)
		private static ThreadLocal txnState=new ThreadLocal();

		/**
		 * If the JNDI lookup fails the exception propagates and handler stays null, so a later
		 * call tries again.
		 */
		public static DataBaseHandler getHandler() throws Exception {
			if(handler==null)
				handler=new DataBaseHandler();
			return handler;
		}

		private DataBaseHandler()throws Exception
		{
			userTransaction=(UserTransaction)ctx.lookup("UserTransaction");
		}

		/**
		 * Begins a transaction only if none is active, and counts in txnState the begins made on
		 * the transaction this handler began. commitTransaction and rollback act only for the
		 * outermost of them, so a call made inside an outer transaction leaves commit or rollback
		 * to the outer owner.
		 */
		public void beginTransaction()throws Exception{
			logger.finer("Beginning Transaction.");
			Integer depth = (Integer) txnState.get();
			if(depth != null)
			{
				txnState.set(new Integer(depth.intValue() + 1));
			}
			else if(userTransaction.getStatus() == Status.STATUS_NO_TRANSACTION)
			{
				userTransaction.begin();
				txnState.set(new Integer(1));
			}
		}

		/** Ends an inner begin; true when the caller is the outermost begin and ends the transaction. */
		private boolean endsTransaction()
		{
			// Example: begin, begin sets the count to 2; the inner commit lowers it to 1 and
			// returns false, then the outer commit sees 1 and returns true. With no count it
			// returns false.
			Integer depth = (Integer) txnState.get();
			if(depth != null && depth.intValue() > 1)
				txnState.set(new Integer(depth.intValue() - 1));
			return depth != null && depth.intValue() == 1;
		}

		public void commitTransaction()throws Exception {
			logger.finer("Commiting Transaction.");
			// The thread's count is cleared even if commit throws, so a later call will not commit
			// twice.
			if(endsTransaction())
			{
				try {
					userTransaction.commit();
				} finally {
					txnState.set(null);
				}
			}
		}

		public void rollback() throws Exception{
			logger.finer("Rolling back.");
			if(endsTransaction())
			{
				try{
					userTransaction.rollback();
				} finally{
					txnState.set(null);
				}
			}
		}

		public DataObject addObject(DataObject dataObj)throws Exception {
			logger.log(Level.FINER,"Adding:{0} ",dataObj);
			return DataAccess.add(dataObj);
		}

		/**
		 * Returns null when DataAccess gives no DataObject, when that object has no rows for the
		 * row's table, or when the lookup throws; the exception is only logged, so a failed lookup
		 * reads as an absent object.
		 */
		public DataObject getObject(Row instance)throws Exception{
			DataObject dataObj = null;
			String tableName = instance.getTableName();
			try{
				logger.log(Level.FINER,"Retrieving {0} from table {1}",new Object[]{instance,tableName});
				dataObj = DataAccess.get(tableName,instance);
				if(dataObj ==null)
				{
 				logger.finer("DataObject is null. Returning null");
 				return null;
 			}
 			Iterator rows = dataObj.getRows(tableName);
 			if(rows.hasNext())
 			{
 				return dataObj;
 			}
 			else
 			{
 				logger.log(Level.FINER,"There are no rows for table:{0} in DO. Returning null",tableName);
 				// Please do not change this to return dataObj
 				return null;
 			}
			}catch(Exception ex)
			{
 			logger.log(Level.SEVERE,ex.getMessage(),ex);
 			logger.log(Level.SEVERE,"getObject throws Excep: {0}Assuming Object not in DB",ex.getMessage() );
 			return null;
			}
		}

		public DataObject updateObject(DataObject dataObj)throws Exception{
			logger.log(Level.FINER,"Updating:{0} ",dataObj);
			return DataAccess.update(dataObj);
		}

		/**
		 * Failures are recorded in DeploymentObjectsHolder and logged, not thrown, so
		 * handleUninstallation goes on to commit after a failed delete.
		 */
		public void deleteObject(Row key){
			try{
				logger.log(Level.FINER,"Deleting {0}",key);
				DataAccess.delete(key);
			}catch(Exception ex)
			{
				DeploymentObjectsHolder.addError(ex);
				String msg = ex.getMessage();
				logger.log(Level.SEVERE,"Error while deleting: {0} message={1}",new Object[]{key,msg});
				logger.log(Level.SEVERE,ex.getMessage(),ex);
			}
		}

		public DataObject getObjects(SelectQuery query)throws Exception{
			logger.finer("Retrieving objects..");
			return DataAccess.get(query);
		}

		/**
		 * Follows getObject's rules, so this is also false when the lookup throws.
		 */
		public boolean isObjectPresent(Row instance)throws Exception{
			return getObject(instance) != null;
		}

		/**
		 * updateRow marks the changed STATUS on the first TierComponent row so DataAccess.update
		 * writes it; the returned object is the one update gives back.
		 */
		public DataObject updateTierStatus(DataObject tcvo,Integer status)throws Exception
		{
			logger.log(Level.FINER,"updating tier status: {0}",status);
			Row tierComponent = tcvo.getFirstRow("TierComponent");
				tierComponent.set("STATUS",status);
				tcvo.updateRow(tierComponent);
				try{
					beginTransaction();
					tcvo = updateObject(tcvo);
					commitTransaction();
					return tcvo;
				}catch(Exception ex)
				{
					logger.log(Level.SEVERE,ex.getMessage(),ex);
					rollback();
					throw ex;
				}
		}

		public void handleInstallation(ApplicationDescriptor descriptor)throws Exception
		{

			DataObject appvo=descriptor.getAppVo();

			Row approw=appvo.getFirstRow("Application");
			String appName=approw.get("APPLICATIONNAME").toString();
			// An Application already found for this row stops installation before any write.
			DataObject presentinDB = getObject(approw);
			if(presentinDB != null)
			{
				String msg="Application with name "+appName+" already exists. ";
				msg=msg+"Please give a different application name in "+"Application level deployment descriptor ";
				throw new InstallationException(msg);
			}
			// When serverStarted is false, declared dependencies are not checked at all.
			if(StartupParams.serverStarted)
			{
				Iterator  dependencies=appvo.getRows("AppDependency");
				while(dependencies.hasNext())
				{
					Row dependentApp=(Row)dependencies.next();
					Object dependentNameObj=dependentApp.get("DEPAPPLICATIONNAME");
					if(dependentNameObj != null)
					{
						String dependentName=dependentNameObj.toString();
						Row dependentAppKey=new Row("Application");
						dependentAppKey.set("APPLICATIONNAME",dependentName);
						DataObject dependentObj=getObject(dependentAppKey);
						if(dependentObj==null)
						{
							String msg="Dependent Application "+dependentName+" is not ";
							msg+="installed";
							throw new InstallationException(msg);
						}
						Row firstRow=dependentObj.getFirstRow("Application");
						String status=firstRow.get("STATUS").toString();
						// A dependency counts as ready only when its STATUS is DEPLOYED, compared
						// ignoring case.
						if(!(status.equalsIgnoreCase("DEPLOYED")))
						{
							String msg="Dependent Application "+dependentName+" is not deployed";
							throw new InstallationException(msg);
						}
					}
				}
			}

			DataObject modulesAndInstances=descriptor.getModulesAndInstances();
			Iterator moduleRows=modulesAndInstances.getRows("Module");
			// Every module name is checked before the single write below, so a clash leaves the
			// database unchanged; only appvo is added here, not the module rows.
			while(moduleRows.hasNext())
			{
				Row mvo=(Row)moduleRows.next();
				String moduleName=mvo.get("MODULENAME").toString();
				Row modulePK=new Row("Module");
				modulePK.set("MODULENAME",moduleName);
				DataObject modulePresentinDB = getObject(modulePK);
				if(modulePresentinDB != null)
				{
					String msg="Module with name "+moduleName+" already exists. ";
					msg=msg+"Please give a different module name in module.xml of "+mvo.get("EARFILE");
					throw new InstallationException(msg);
				}
			}

			try{

				beginTransaction();
				addObject(appvo);
				commitTransaction();
			}catch(Exception ex)
			{
				logger.log(Level.SEVERE,ex.getMessage(),ex);
				rollback();
				throw ex;
			}
		}

		/**
		 * Adds both DataObjects inside one transaction and calls rollback if either add fails.
		 */
		public void handleModuleInstallation(DataObject mvo,DataObject mivo)throws Exception
		{
					try{
						beginTransaction();
						addObject(mvo);
						addObject(mivo);
						commitTransaction();
					}catch(Exception ex)
					{
						logger.log(Level.SEVERE,ex.getMessage(),ex);
						rollback();
						throw ex;
					}
		}

		/**
		 * Looks up Application rows by the URL column using u.toString(); returns null when none
		 * match or the query fails.
		 */
		public DataObject getApplication(URL u)
		{
			try
			{
				DataObject applications=getObjects("Application","URL",u.toString());
				if(applications==null)
					return null;
				Iterator rows=applications.getRows("Application");
				if(rows.hasNext())
				{
					return applications;
				}
				return null;

			}catch(Exception ex)
			{
				logger.log(Level.SEVERE,ex.getMessage(),ex);
				return null;
			}
		}

		/**
		 * Builds a query over every column of tableName, filtered by a Criteria on columnName with
		 * the given value; any failure is logged and yields null.
		 */
		public DataObject getObjects(String tableName,String columnName,String criteria)
		{
			try{
				Table table=new Table(tableName);
				SelectQuery query=new SelectQueryImpl(table);
				Column column=new Column(tableName,"*");
				Column queryColumn=new Column(tableName,columnName);
				Criteria queryCriteria=new Criteria(queryColumn,criteria,0);
				query.setCriteria(queryCriteria);
				query.addSelectColumn(column);
				return getObjects(query);
			}catch(Exception ex)
			{
				logger.log(Level.SEVERE,ex.getMessage(),ex);
				return null;
			}
		}

		/**
		 * Reads every AppDependency row, unfiltered; unlike the three-argument getObjects,
		 * failures propagate to the caller.
		 */
		public DataObject getAllDependencies() throws Exception {
			String tableName="AppDependency";
			Table table=new Table(tableName);
			SelectQuery query=new SelectQueryImpl(table);
			Column column=new Column(tableName,"*");
			query.addSelectColumn(column);
			return getObjects(query);
		}

		public void handleUninstallation(Row appKey)
		{
			try{
				beginTransaction();
				deleteObject(appKey);
				commitTransaction();
			}catch(Exception ex)
			{
				DeploymentObjectsHolder.addError(ex);
				logger.severe("Error during uninstallation.");
				logger.log(Level.SEVERE,ex.getMessage(),ex);
			}
		}

		private Criteria getPKCriteria(Row instance){
			return null;
		}

		/**
		 * Sums the stored DEPWEIGHT of the dependencies found and adds the count of entries in the
		 * list, so the result exceeds each found dependency's weight. Example: two keys whose rows
		 * hold 3 and 1 give 3 + 1 + 2 = 6; an empty list gives 0 without querying.
		 */
		public Integer getAddedWeights(List dependentRows)throws Exception
		{
			if(dependentRows.size()==0)return new Integer(0);
			List tableNames=new ArrayList();
			tableNames.add("Application");
			DataObject dataobj =DataAccess.get(tableNames,dependentRows);
			Iterator rows = dataobj.getRows("Application");
			int weight = 0;
			while(rows.hasNext())
			{
				Row app = (Row)rows.next();
				Integer weightValue = (Integer)app.get("DEPWEIGHT");
				weight=weight+weightValue.intValue();
			}
			weight=weight+dependentRows.size();
			return new Integer(weight);
		}

}
