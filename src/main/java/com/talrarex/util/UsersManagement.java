/*
 * Answers user, group, role, organizational-unit and participant-mapping queries, and renames a
 * user's login across the database. Data comes from three sources: the Shark workflow admin
 * interfaces, the pwfl finders and services, and Hibernate criteria run through finders or a
 * QueryExecutor bean. The only instance state is sPkgId, which the two participant methods use to
 * choose the package. When it is null, they derive the package from the process definition
 * instead. ChangeUserLogin runs under a class-wide lock, validates its inputs, then rewrites every
 * table and column listed by the native database's catalogue query. Several lookups log failures
 * and return null instead of throwing, while getAllSubOuForOUs rethrows as ServiceException.
 */
package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.comparators.MapValueComparator;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.InvalidUserNameException;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

@Deprecated
public class UsersManagement
{
	/**
	 * Package id for the participant lookups. It is set only by the one-argument constructor and
	 * stays null with the no-argument one, which makes those lookups resolve the package from the
	 * process definition id on each call.
	 */
	private String sPkgId;
	/**
	 * Shared by the static and instance methods alike.
	 */
	public static Logger log = Logger.getLogger(UsersManagement.class);
	
	public UsersManagement()
	{
		
	}
	
	/**
	 * Copies the Shark group's member array into a list of user names, keeping Shark's order; an
	 * empty group gives an empty list.
	 */
	public ArrayList<String> GetAllUsersForGroup(String sGroupId) throws BaseException
	{
		log.debug("******************************GetAllUsersForGroup********************");
		
		ArrayList<String> alUsers = new ArrayList<String>();
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		String[] asUsers = uga.getAllUsers(sGroupId);
		for (int i=0; i< asUsers.length; i++)
			alUsers.add(asUsers[i]);
				
		return alUsers;
	}
	
	public ArrayList<String> GetAllUsersForProcess(String sProcessDefId) throws BaseException
	{
		log.debug("******************************GetAllUsersForProcess********************");
		
		ArrayList<String> alUserList = new ArrayList<String>();
		
		// Selects users through a join from user to positions to the roles on those positions,
		// keeping users who hold any role attached to the process definition.
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.createAlias("positions", "positions");
		dc.createAlias("positions.roles", "roles");
		dc.add(Restrictions.in("roles.id", getRolesIdForProcessDef(sProcessDefId)));

		// No distinct result transformer is set, so a user matched through several positions or
		// roles can be listed once per match.
		UserFinder uf = FinderFactory.getUserFinder();
		List<User> users = uf.findByCriteria(dc);
		
		for( User user : users ){
			alUserList.add(user.getUserName());
		}
							
		return alUserList;
	}
	
	
	/**
	 * Flattens the process's roles to their ids so they can feed the in-restriction above.
	 */
	private List<Long> getRolesIdForProcessDef(String processDefId){
		List<Role> roles = FinderFactory.getRoleFinder().findByProcess(processDefId);
		List<Long> rolesId = new ArrayList<Long>();
		for( Role role : roles ){
			rolesId.add(role.getId());
		}
		return rolesId;
	}
	
	
	
	/**
	 * Delegates the role-to-user join to the finder and keeps only the user names.
	 */
	public ArrayList<String> GetAllUsersForRole(Long roleId) throws BaseException
	{
		log.debug("******************************GetAllUsersForRole******************** ");
		
		ArrayList<String> alUserList = new ArrayList<String>();
		
		UserFinder userFinder = FinderFactory.getUserFinder();
		List<User> users = userFinder.findByRoleId(roleId);
		for( User user : users ){
			alUserList.add(user.getUserName());
		}
				
		return alUserList;
	}
	
	/**
	 * Reads the process definition id stored on the role found by id.
	 */
	public String GetProcesDefIdForRole(Long roleId) throws BaseException
	{
		log.debug("******************************GetProcesDefIdForRole********************");
		
		RoleService rs = ServiceFactory.getRoleService();
		Role role = rs.getRole(roleId);
		return role.getProcessDefId();
	}	

	/**
	 * Same lookup as GetProcesDefIdForRole, returning the role's package id instead.
	 */
	public String GetPackageIdForRole(Long roleId) throws BaseException
	{
		log.debug("******************************GetPackageIdForRole********************");
		
		RoleService rs = ServiceFactory.getRoleService();
		Role role = rs.getRole(roleId);
		return role.getPackageId();
	}
	
	public UsersManagement(String sPkgId)
	{
		this.sPkgId = sPkgId;
	}
	
	/**
	 * Result holds process definition ids whose participant mappings name the user directly or
	 * name a Shark group the user belongs to; each id appears once.
	 */
	public ArrayList GetAllProcessDefinitionForUser(String sUserName) throws BaseException
	{
		ArrayList alUserGroup = new ArrayList();
		ArrayList alProcessDefinition = new ArrayList();
		
		ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		String[] asGroupNames = pma.getAllGroupnames();
		// The user's own name goes first, so direct mappings are matched by the same loop as group
		// mappings.
		alUserGroup.add(sUserName);
		for (int j=0; j< asGroupNames.length; j++)
		{
			if (uga.doesUserBelongToGroup(asGroupNames[j], sUserName) )
			{
				alUserGroup.add(asGroupNames[j]);
			}
		}
		
		ParticipantMap[] aParticipantMap = pma.getAllParticipantMappings();
		// For example, with the user in group G and mappings (G, P1), (user, P1), (X, P2), the
		// result is [P1]; the second P1 mapping finds the id already listed.
		for (int i=0; i< aParticipantMap.length; i++)
		{
			String sUser = aParticipantMap[i].getUsername();
			for (int j=0; j< alUserGroup.size(); j++)
			{
				if (sUser.compareTo( (String)alUserGroup.get(j))==0)
				{
					String sProcDef = aParticipantMap[i].getProcessDefinitionId();
					if (!alProcessDefinition.contains(sProcDef))
					{
						alProcessDefinition.add(sProcDef);
						// Leaves the name loop once the id is recorded; if the id was already
						// present the loop keeps scanning names but cannot add anything.
						break;
					}
				}
			}
		}
		
		return alProcessDefinition;
	}
	
	/**
	 * Builds a ParticipantInfo per participant of the process, pairing a display name from the
	 * XPDL resource bundle with the participant id.
	 */
	public ArrayList GetAllPaticipantsForProcess(String sProcessDefId) throws BaseException
	{
		I18Nxpdl xpdl = new I18Nxpdl();
		
		
		log.debug("******************************GetAllUsersForProcess********************");
		
		ArrayList alParticipantList = new ArrayList();
		String xpdlPackId = "";
		
		// Uses the package fixed at construction; otherwise asks the package manager which package
		// defines the process.
		if( sPkgId != null )
			xpdlPackId = sPkgId;
		else
			xpdlPackId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(sProcessDefId);
		
		ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();
		ParticipantMap[] aParticipantMap = pma.getAllParticipants(xpdlPackId, sProcessDefId);
		
		
		
		for (int i=0; i< aParticipantMap.length; i++)
		{
			
			String sParticipantId = aParticipantMap[i].getParticipantId();
			
			
			String sParticipantDefId = aParticipantMap[i].getProcessDefinitionId();
			// The first key is scoped to package, process and participant, and the second only to
			// package and participant; both are handed to getString in that order.
			String sParticipantName = xpdl.getString(	XpdlKey.forPackage(xpdlPackId).forProcess(sParticipantDefId).forParticipant(sParticipantId).getKey(),
														XpdlKey.forPackage(xpdlPackId).forParticipant(sParticipantId).getKey() );
			ParticipantInfo participant = new ParticipantInfo(sParticipantName,aParticipantMap[i].getParticipantId());
			alParticipantList.add(participant);
		}
		
		
		return alParticipantList;
	}
	
	/**
	 * Returns the raw ParticipantMap entries, not ParticipantInfo, whose mapping resolves to the
	 * given user.
	 */
	public ArrayList GetAllPaticipantsForProcessAndUser(String sProcessDefId, String sUserName) throws BaseException
	{
		log.debug("******************************GetAllPaticipantsForProcessAndUser********************");
		ArrayList alParticipantList = new ArrayList();
		ParticipantMap[] aParticipantMap=null;
		String xpdlPackId = "";
		
		if( sPkgId != null )
			xpdlPackId = sPkgId;
		else
			xpdlPackId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(sProcessDefId);
		
		ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();
		
		// The literal "*" widens the lookup to every participant of the package; any other value
		// restricts it to one process definition.
		if (sProcessDefId.compareTo("*")==0)
			aParticipantMap = pma.getAllParticipants(xpdlPackId);
		else
			aParticipantMap = pma.getAllParticipants(xpdlPackId, sProcessDefId);
		
		for (int i=0; i< aParticipantMap.length; i++)
		{
			
			String sParicipantId = aParticipantMap[i].getParticipantId();
			
			// The first array lists participants only; their actual user and group mappings are
			// fetched here per participant and process definition.
			ParticipantMap[] aFullParticipantMap = pma.getParticipantMappings(xpdlPackId, 
																				aParticipantMap[i].getProcessDefinitionId(),sParicipantId);
			
		
			for ( int z=0; z< aFullParticipantMap.length; z++)
			{
				boolean bAdd = false;
				
				String userName = aFullParticipantMap[z].getUsername();
				// Mappings without a username are skipped entirely.
				if ( userName != null)
				{
					// A group mapping counts when the user is among the group's members; a user
					// mapping counts only on an exact name match.
					if ( aFullParticipantMap[z].getIsGroupUser() )
					{
						String[] sUsers = pma.getAllUsers(userName);
						for (int j=0; j< sUsers.length; j++)
						{
							if ( sUsers[j].compareTo(sUserName) == 0)
							{
								bAdd = true;
								break;
							}
						}
					}
					else if (userName.compareTo(sUserName)==0)
						bAdd = true;
					
					
					if ( bAdd == true )
						alParticipantList.add(aFullParticipantMap[z]);
				}
			}
		}
		
		return alParticipantList;
	}
	
	
	
	
	
	@AdvancedTask(
			name="Zmiana_loginu_uzytkownika", 
			description="Zaplanowana_zmiana_nazwy_uzytkownika", 
			category="System", 
			cancelable=false,
			translator=AdvancedTask.Translator.I18N)
	public boolean ChangeUserLogin
	(
			@TaskParam(
					name="oldLogin"
			)
			String oldLogin,	
			@TaskParam(
					name="newLogin"
			)
			String newLogin,	
			@TaskParam(
					name="currentUserLogin"
			)
			String currentUserLogin
	)
	{
		// The lock is the class object, shared by every instance, so renames in this class loader
		// run one after another. The existence check on the new login and the rewrite both happen
		// inside it, so two renames here cannot both claim the same new login.
		synchronized(UsersManagement.class)
		{
			log.debug("******************************UsersManagement.ChangeUserLogin********************");
			Connection connection = null;
			Statement statement = null;
			
			try
			{
				UserGroupAdministration ugs = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
				
				// Checks run in order: all three logins present, old and current logins known to
				// Shark, new login non-empty. Then the current user must differ from both the old
				// and the new login, the new login must not already exist, and it must pass the
				// character rule. Each failure throws and ends in the catch below.
				if (	oldLogin == null || newLogin == null || currentUserLogin == null || 			
						!ugs.doesUserExist(oldLogin)		||	
						!ugs.doesUserExist(currentUserLogin)	|| 
						newLogin.length() <= 0	)
				{
					throw new Exception("Brak nowego, starego lub aktualnego loginu lub nie ma takiego uzytkownika.");	
				}

				
				else if (currentUserLogin.compareTo(oldLogin)==0)
				{
					throw new Exception("Login taki sam jak zmieniany.");
				}
				else if (currentUserLogin.compareTo(newLogin)==0)
				{
					throw new Exception("Login taki sam jak zmieniany.");
				}
				else if ( userReallyExists(newLogin) )
				{
					throw new Exception("Nowy login juz istnieje w systemie.");
				}
				else if( !validateUserName(newLogin) ){
					throw new InvalidUserNameException("Nazwa u\u017cytkownika: "+newLogin+" zawiera nieodpowiednie znaki.");
				}
				else
				{				
					connection = DBManagement.ConnectToDB();
					statement = connection.createStatement();
					// The catalogue query comes from the database-specific implementation; each
					// row must expose table_name and column_name, read by those labels below.
					String sQuery = NativeDatabase.getImplementation().getTablesAndColumnsForUsernameChangeQuery();
					
					ResultSet resultSet = statement.executeQuery(sQuery);
					while( resultSet.next() )
					{
						String table_name = resultSet.getString("table_name");
						String column_name = resultSet.getString("column_name");
						// Rows lacking either name are ignored.
						if (table_name!=null && column_name!=null )
						{
							// replaces the login where the column holds it alone or as part of a ';'-separated list
							sQuery = "select distinct \"" + column_name + "\" from \"" + table_name + "\" where "
							+ "\""  + column_name + "\" like ? or "   + "\"" + column_name + "\"" + " like ? or "  + "\""  + column_name + "\" like ? or "  + "\""  + column_name + "\" = ?";
							log.debug("zapytanie: "+sQuery);
							
							PreparedStatement statementTMP = null;
							try
							{

								// Table and column names come from the catalogue query and are
								// quoted into the SQL text, because identifiers cannot be bound;
								// the login values are all bound. Each distinct value holding the
								// login gets its own update.
								statementTMP = connection.prepareStatement(sQuery);
								// Parameters 1 to 4 are the four where-patterns. For oldLogin
								// "jan" the patterns are "%;jan;%", "%;jan", "jan;%" and "jan".
								statementTMP.setString(1, "%;" + oldLogin + ";%");
								// An underscore in oldLogin is a single-character LIKE wildcard,
								// so other values can be selected too; replaceLoginInList compares
								// whole tokens, so such a value is written back unchanged.
								statementTMP.setString(2, "%;" + oldLogin);
								statementTMP.setString(3, oldLogin + ";%");
								statementTMP.setString(4, oldLogin);
								ResultSet valuesTMP = statementTMP.executeQuery();
								// All matching values are read and the select is closed before the
								// variable is reused for the update; the finally block closes
								// whichever statement it holds last.
								List<String> oldValues = new ArrayList<String>();
								while (valuesTMP.next())
									oldValues.add(valuesTMP.getString(1));
								valuesTMP.close();
								statementTMP.close();
								// The update matches the exact old value, so every row sharing
								// that value changes in one execute; this is why the select asks
								// for distinct values.
								statementTMP = connection.prepareStatement("update \"" + table_name + "\" set \"" + column_name + "\" = ? where \"" + column_name + "\" = ?");
								for (String oldValue : oldValues)
								{
									// For example, with oldLogin "jan" and newLogin "ann", the
									// value "x;jan;y" becomes "x;ann;y", and "jan" alone becomes
									// "ann".
									statementTMP.setString(1, replaceLoginInList(oldValue, oldLogin, newLogin));
									statementTMP.setString(2, oldValue);
									statementTMP.execute();
								}
							}
							finally
							{
								if (statementTMP != null)
								{
									try
									{
										statementTMP.close();
									}
									catch (SQLException sqle)
									{
										log.error(sqle.getMessage(), sqle);
									}
								}
							}
						}
					}
					
				}
				// Also returned when the catalogue lists no columns or no value matches.
				return true;
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
				return false;
			}
			finally
			{
				if (statement != null)
				{
					try
					{
						statement.close();
					}
					catch (SQLException sqle)
					{
						log.error(sqle.getMessage(), sqle);
					}
				}
				
				// The connection is released after the outer statement, on success and failure
				// alike.
				DBManagement.CloseConnection(connection);
			}
		}
	}
	
	/**
	 * Replaces only list tokens equal to oldLogin, so "jan2;jan" becomes "jan2;ann". The -1 limit
	 * keeps empty trailing tokens, so "x;jan;" keeps its final separator.
	 */
	private static String replaceLoginInList(String value, String oldLogin, String newLogin)
	{
		String[] parts = value.split(";", -1);
		for (int i = 0; i < parts.length; i++)
			if (parts[i].equals(oldLogin))
				parts[i] = newLogin;
		return StringUtils.join(parts, ";");
	}
	
	private boolean validateUserName( String userName )
	{
		// Allows letters, digits, underscore, dot, hyphen and slash, at least one character.
		// Pattern.matches needs the whole string to match, so "a.b-c" passes and "a b" fails on
		// the space.
		String pattern = "^[a-zA-Z0-9_\\.\\-\\/]+$";
		return Pattern.matches(pattern, userName);
	}
	

	/**
	 * Counts as existing only when a user is returned and its name equals the argument exactly,
	 * case included.
	 */
	private boolean userReallyExists(String username)
	{
		UserService userService = ServiceFactory.getUserService();
		User user = userService.getUser(username, false, new String[0]);
		return user != null && user.getUserName().equals(username);
	}
	
	/**
	 * Lists the organizational unit name for each of the user's positions, skipping positions
	 * without a unit. Names are not de-duplicated, and any error yields null rather than an empty
	 * list.
	 */
	public ArrayList<String> getUserOUs(String username)
	{
		
		log.debug("**********************getUserOUs****************");
		try
		{       
			ArrayList<String> units = new ArrayList<String>();
			
			PositionFinder positionFinder = FinderFactory.getPositionFinder();
			List<Position> positions = positionFinder.findByUserName(username, "organizationalUnit");
	    	for( Position position : positions){
	    		if( position.getOrganizationalUnit() != null ){
	    			units.add(position.getOrganizationalUnit().getName());
	    		}
	    	}
	    	return units;
		}
		catch(Exception e)
		{			
			log.error(e);
			return null;
		}  
		
	}
	
	 
	/**
	 * Same walk as getUserOUs but collects unit symbols; null on error.
	 */
	public List<String> getUserOrganizationalUnitsSymbols(String username)
	{
		
		try
		{       
			List<String> organizationalUnitsSymbols = new ArrayList<String>();
			
			PositionFinder positionFinder = FinderFactory.getPositionFinder();
			List<Position> userPositions = positionFinder.findByUserName(username, "organizationalUnit");
	    	for( Position position : userPositions){
	    		if( position.getOrganizationalUnit() != null ){
	    			organizationalUnitsSymbols.add(position.getOrganizationalUnit().getSymbol());
	    		}
	    	}
	    	return organizationalUnitsSymbols;
		}
		catch(Exception e)
		{			
			log.error(e);
			return null;
		}  
		
	}
	

	
	/**
	 * Delegates to the user settings service.
	 */
	public static int getUserDefinedPageSize(String sUserName)
	{
		return ServiceFactory.getUserSettingsService().getUserPageSize(sUserName);
	}

	public static ArrayList<String> getUserSuperior(String userid)
	{
		log.debug("****************************** UsersManagement.getUserSuperior ******************************");
		
		ArrayList<String> alUsers = new ArrayList<String>();
		// A null or empty id returns an empty list without querying.
		if (userid == null || userid.compareTo("") == 0 )
			return alUsers;
		
		try
		{
			
    	    PositionFinder ps = FinderFactory.getPositionFinder();
    	    List<Position> alUserPositions = ps.findByUserName(userid, "higherPosition", "higherPosition.user");
    	    for(int x=0;x<alUserPositions.size();x++) {
	            Position position = alUserPositions.get(x);

	            // Positions without a higher position add nothing; otherwise the user holding that
	            // higher position is added, once per position, so duplicates are kept.
	            if( position.getHigherPosition() != null ){
	            	String sSuperior = position.getHigherPosition().getUser().getUserName();
	            	alUsers.add(sSuperior);
	            }
	        }
		}
		catch (Exception e3 )
		{
			// On failure the names gathered so far are still sorted and returned.
			log.warn("B\u0142\u0105d pobierania informacji o prze\u0142o\u017conym dla u\u017cytkownika: " + userid + " Exception:" + e3.getLocalizedMessage(), e3);
		}
		
		Collections.sort(alUsers);
		
        return alUsers;
	}
	
	
	/**
	 * Maps each Shark user id to a display name: the Shark real name, or "last first" when
	 * sortByLastName is set. On any error it returns null.
	 */
	public static SortedMap<String, String> getAllUserIdRealNamePairs(final boolean sortByLastName)
	{
		log.debug("****************************** UsersManagement.getAllUserIdRealNamePairs ******************************");
		try
		{
			UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			String [] allUserIds = userGroupAdministration.getAllUsers();
			
			String sUserId, sRealUserName;
			Map<String, String> mUnsortedResult = new HashMap<String, String>(allUserIds.length);
			
			for(String element : allUserIds)
			{
				sUserId = element;
				if(!sortByLastName)
					sRealUserName = userGroupAdministration.getUserRealName(sUserId);
				else
				{
					String sUserFirstName = userGroupAdministration.getUserFirstName(sUserId);
					String sUserLastName  = userGroupAdministration.getUserLastName(sUserId);
					sRealUserName = sUserLastName.concat(" ").concat(sUserFirstName);
				}
				mUnsortedResult.put(sUserId, sRealUserName);
			}
		
			// The comparator is handed the filled unsorted map, which is why that map is complete
			// before the TreeMap is built and filled from it.
			SortedMap<String, String> mSortedResult = new TreeMap<String, String>(new MapValueComparator(mUnsortedResult));
			mSortedResult.putAll(mUnsortedResult);
			
			return mSortedResult;
		}
		
		catch(Exception e)
		{			
			log.error(e.getMessage(), e);		
			return null;
		}
	}
	
	/**
	 * Collects the distinct user names holding a position in any unit the given user belongs to; a
	 * user in no unit gets an empty list.
	 */
	public static ArrayList<String> getAllUsersInUserOu(String sUserName)
	{
	    OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
	    List<OrganizationalUnit> ouList = ous.findByUserName(sUserName);
	    if(ouList.isEmpty()) return new ArrayList<String>();
	    
	    List<Long> ouIds = new ArrayList<Long>();
	    for( OrganizationalUnit ou : ouList ){
	    	ouIds.add(ou.getId());
	    }

	    // Users are joined to their positions and those positions' units, then restricted to the
	    // user's unit ids.
	    DetachedCriteria dc = DetachedCriteria.forClass(User.class);
	    dc.createAlias("positions", "positins");
	    dc.createAlias("positions.organizationalUnit","ou");       
	    if (!ouIds.isEmpty()) dc.add(Restrictions.in("ou.id", ouIds));
	    else Collections.emptyList();
	    // The distinct projection on userName makes each name appear once even when a user holds
	    // several positions in the listed units.
	    dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
	    dc.setProjection(Projections.distinct(Projections.property("userName")));
	    QueryExecutor qu = SpringContext.getBean(QueryExecutor.class);
	    List<String> users = qu.findByCriteria(dc);
	    
	    return (ArrayList<String>)users;
	   
	}
	
	/**
	 * Names of the units the finder reports as sub-units for the user; null on error.
	 */
	public ArrayList<String> getUserSubOUs(String username)
	{
		
		log.debug("**********************getUserSubOUs****************");
    	try
    	{       
    		OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
    		List<OrganizationalUnit> units = organizationalUnitFinder.getSubOrganizationalUnitsForUser(username);
    		ArrayList<String> names = new ArrayList<String>();
    		for(OrganizationalUnit unit: units){
    			names.add(unit.getName());
    		}
    		return names;
    	}
    	catch(Exception e)
    	{			
    		log.error(e);
    		return null;
    	}  
		    	
	}
	
	/**
	 * Same lookup as getUserSubOUs, returning symbols instead of names.
	 */
	public List<String> getUserSubOrganizationalUnitSymbols(String username)
	{
    	try
    	{       
    		OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
    		List<OrganizationalUnit> units = organizationalUnitFinder.getSubOrganizationalUnitsForUser(username);

    		List<String> symbols = new ArrayList<String>();
    		for( OrganizationalUnit unit : units ){
    			symbols.add(unit.getSymbol());
    		}
    		return symbols;
    	}
    	catch(Exception e)
    	{			
    		log.error(e);
    		return null;
    	}
	}
	
	@SuppressWarnings("unchecked")
	public static List<OrganizationalUnit> getAllSubOuForOUs(List<Long> ouIds)
	{
		OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
		// A set merges units reached from more than one parent id, so the result has no duplicates
		// but no defined order.
		Set<OrganizationalUnit> subOus = new HashSet<OrganizationalUnit>();
		try
		{
			for(Long ouId: ouIds)
				subOus.addAll(ous.getSubOrganizationalUnits(ouId));
			List<OrganizationalUnit> result = new ArrayList<OrganizationalUnit>();
			result.addAll(subOus);
			return result;
		}
		catch (OrganizationalUnitNotFoundException e)
		{
			log.error(e);
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Lists user names of active users only, in no explicit order.
	 */
	public static List<String> getAllUsers(){
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		QueryExecutor qe = SpringContext.getBean(QueryExecutor.class);
		dc.add(Restrictions.eq("active", true));
		dc.setProjection(Projections.property("userName"));
		return qe.findByCriteria(dc);
	}
	
	public static List<User> getUsers(int start, int limit, String query,
			String orderProperty, String orderType) {

		// The query is wrapped for a substring match, for example "kow" becomes "%kow%". A null
		// query becomes the text "%null%".
		String criteria = "%" + query + "%";
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		Disjunction or = Restrictions.disjunction();
		or.add(Restrictions.like("userName", criteria));
		or.add(Restrictions.like("firstName", criteria));
		or.add(Restrictions.like("lastName", criteria));
		dc.add(or);
		// A blank order property falls back to userName. Only "desc", in any case, sorts
		// descending; any other order type sorts ascending.
		if (StringUtils.isBlank(orderProperty)) {
			orderProperty = "userName";
		}
		if (StringUtils.equalsIgnoreCase("desc", orderType)) {
			dc.addOrder(Order.desc(orderProperty));
		} else {
			dc.addOrder(Order.asc(orderProperty));
		}

		UserFinder uf = FinderFactory.getUserFinder();
		// start and limit pass through to the finder to page the matches.
		List<User> users = uf.findByCriteria(dc, start, limit);

		return users;

	}

}
