/*
 * Searches substitutions for a user with paging and sorting, and returns DTOs together with the
 * total count. findSubstitutions normalises the form with prepareForm and validates its dates. If
 * validation throws, it returns a plain listing from substitutionService. Otherwise it picks a
 * branch from the display type and the form's search flag. Plain listings go straight to the
 * finder, while searches build an AND group of Hibernate filters through buildFilters, buildFilter
 * and buildDateFilter. OU and SUBOU searches also match the organisational units of either party's
 * positions, and the configured substitution period limits how far back results reach.
 */
package com.valdador.pwfl.administration.substitution;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.substitution.exception.SubstitutionException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose Lombok-generated constructor receives the four final collaborators below
 * through autowiring.
 */
@Component
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SubstitutionSearchHelper
{
	private final SubstitutionFinder substitutionFinder;
	private final OrganizationalUnitFinder organizationalUnitFinder;
	/**
	 * Used only for the fallback listing returned when date validation fails.
	 */
	private final SubstitutionService substitutionService;
	/**
	 * Resolves message keys for log lines and exception texts.
	 */
	private final MessageHelperBean messageHelper;
	
    /**
     * displayType is upper-cased and passed to SubstitutionType.valueOf, so "SubOu" selects SUBOU;
     * text matching no constant makes valueOf throw IllegalArgumentException before any switch
     * case runs.
     */
    public CountedResult<SubstitutionDto> findSubstitutions(
    		String userName,
    		String displayType,
    		SubstitutionFormDto substitutionForm,
    		Integer start, 
    		Integer limit, 
    		String sortBy, 
    		SortDirection sortDirection,
    		Boolean onlyActive) {
    	
    	// Works on a defaulted copy, so later code can call equals on processDefId and roleId and
    	// unbox the search flag without null checks.
    	SubstitutionFormDto substitutionFormDto = prepareForm(substitutionForm);
    	
    	try {
			validateDate(substitutionFormDto.getStartDate(), substitutionFormDto.getFinishDate());
		} catch (Exception e) {
			// Any validation exception ends the search here: the caller's displayType, filters and
			// onlyActive are dropped, and the display type comes from the system parameter, or ALL
			// for admins.
			log.info(messageHelper.getMessage("substitution.finish.date.erlier.than.start"));
			return substitutionService.findSubstitutions(userName, getDisplayType(isAdmin(userName)), start, limit, sortBy, sortDirection);
		}

    	// These keys are read back by findSubstitutionsForUser and buildFilters, so they must
    	// match the names used there.
    	Map<String, String> filters = new HashMap<>();
    	filters.put("processDefId", substitutionFormDto.getProcessDefId());
    	filters.put("roleId", substitutionFormDto.getRoleId());
    	filters.put("substituted", substitutionFormDto.getSubstitutedUsername());
    	filters.put("substitute", substitutionFormDto.getSubstituteUsername());
    	filters.put("startDate", substitutionFormDto.getStartDate());
    	filters.put("finishDate", substitutionFormDto.getFinishDate());
    	
        Pagination pagination = Pagination.create(new Sorter(sortBy, sortDirection), start, limit);
        // Null when no period is configured; otherwise today minus the configured number of days,
        // used as the oldest finish date shown.
        LocalDate fromDate = getSubstitutionsPeriod();
        CountedResult<Substitution> substitutions;

        // onlyActive and the form's criteria take effect only in the search branch; the listing
        // branch passes just the user, period and paging.
        if(substitutionFormDto.getIsSearch()) {
        	 switch(SubstitutionType.valueOf(displayType.toUpperCase())) {
	         	case ALL:
	         		// ALL applies the user-name fields exactly as typed, without tying results to
	         		// the current user.
	         		substitutions = substitutionFinder.findByFilters(buildFilters(filters, userName, displayType, fromDate, onlyActive), pagination);
	         		break;
	         	case USER:
	         		substitutions = findSubstitutionsForUser(filters, userName, displayType, fromDate, pagination, BooleanUtils.isTrue(onlyActive));
	         		break;
	         	case OU:
	         		// OU and SUBOU differ only in the subOus flag: false uses the user's own
	         		// units, true uses their sub-units.
	         		substitutions = findSubstitutionsForUsersOrganizationalUnit(filters, userName, fromDate, pagination, false, BooleanUtils.isTrue(onlyActive));
	         		break;
	         	case SUBOU:
	         		substitutions = findSubstitutionsForUsersOrganizationalUnit(filters, userName, fromDate, pagination, true, BooleanUtils.isTrue(onlyActive));
	         		break;
	         	default:
	         		throw new ServiceException(messageHelper.getMessage("Nieobslugiwana_wartosc_paramteru") + " DelegationType: " + displayType);
         	 }
        } else {
        	switch(SubstitutionType.valueOf(displayType.toUpperCase())) {
        	 	case ALL:
        	 		substitutions = substitutionFinder.findAll(fromDate, pagination);
        	 		break;
        	 	case USER:
        	 		substitutions = substitutionFinder.findAllForUser(userName, fromDate, pagination);
        	 		break;
        	 	case OU:
        	 		substitutions = substitutionFinder.findSubstitutionsForUserOus(userName, fromDate, false, pagination);
        	 		break;
        	 	case SUBOU:
        	 		substitutions = substitutionFinder.findSubstitutionsForUserOus(userName, fromDate, true, pagination);
        	 		break;
        	 	default:
        	 		throw new ServiceException(messageHelper.getMessage("Nieobslugiwana_wartosc_paramteru") + " DelegationType: " + displayType);
        	}
        }
        
    	 // Keeps the finder's total and converts only the entities of the current page to DTOs.
    	 return new CountedResult<>(substitutions.getTotal(), SubstitutionDto.build(substitutions.getData()));
    }
  
    /**
     * Runs a USER-scope filtered search, but first returns an empty result without querying when
     * both name filters are filled and neither equals the user. For example, user anna with
     * substituted "bob" and substitute "carl" gets nothing, and a wildcard such as "b*" counts as
     * a different name.
     */
    private CountedResult<Substitution> findSubstitutionsForUser (
    		Map<String, String> filters,
    		String userName, 
    		String displayType, 
    		LocalDate fromDate, 
    		Pagination pagination,
    		boolean onlyActive) {
    	
    	String substituted = filters.get("substituted");
    	String substitute = filters.get("substitute");
   	
    	if(StringUtils.isNotBlank(substituted) && !substituted.equals(userName)) {
    		if(StringUtils.isNotBlank(substitute) && !substitute.equals(userName)) {
    			return new CountedResult<>();
    		}
    	}
    	return substitutionFinder.findByFilters(buildFilters(filters, userName, displayType, fromDate, onlyActive), pagination);
    }
    
	/**
	 * Collects the ids of the user's units, or of their sub-units when subOus is true. It then
	 * queries substitutions in which the substituted or the substitute user holds a position in
	 * any of those units. That unit disjunction is ANDed with the ALL-mode form filters.
	 */
	private CountedResult<Substitution> findSubstitutionsForUsersOrganizationalUnit(
			Map<String, String> filters,
			String username, 
			LocalDate fromDate, 
			Pagination pagination, 
			boolean subOus,
			boolean onlyActive) {
		List<Long> organizationalUnitIds;
		
		if(subOus)
			organizationalUnitIds  = organizationalUnitFinder.getSubOrganizationalUnitsForUser(username)
				.stream()
				.map(OrganizationalUnit::getId)
				.collect(Collectors.toList());		
		else
			organizationalUnitIds  = organizationalUnitFinder.findByUserName(username)
				.stream()
				.map(OrganizationalUnit::getId)
				.collect(Collectors.toList());
		
		
		// A user with no units falls back to the USER-scope search, so they still see the
		// substitutions they take part in.
		if(CollectionUtils.isEmpty(organizationalUnitIds))
			return findSubstitutionsForUser(filters, username, SubstitutionType.USER.toString(), fromDate, pagination, onlyActive);
		
		DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
        Disjunction disjunction = Restrictions.disjunction();
       
        dc.createAlias("substituted", "substituted");
		// Positions and their units are left-joined, so a substitution still matches through one
		// party when the other party has no position.
		dc.createAlias("substituted.positions", "substitutedPositions", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("substitutedPositions.organizationalUnit", "substitutedOu", JoinType.LEFT_OUTER_JOIN);
		disjunction.add(Restrictions.in("substitutedOu.id", organizationalUnitIds));
		
		dc.createAlias("substitute", "substitute");
		dc.createAlias("substitute.positions", "substitutePositions", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("substitutePositions.organizationalUnit", "substituteOu", JoinType.LEFT_OUTER_JOIN);
		disjunction.add(Restrictions.in("substituteOu.id", organizationalUnitIds));

		// Left join so that substitutions without a role are not dropped.
		dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
        dc.add(disjunction);

        // ALL is passed so the name fields filter as typed; the unit disjunction above already
        // limits the scope instead of the current user.
        GroupHibernateFilter groupHibernateFilter = buildFilters(filters, username, SubstitutionType.ALL.toString(), fromDate, onlyActive);
    	dc.add(groupHibernateFilter.buildCriterion());
    	
		// Loads both users and the role in the same query as each substitution.
		dc.setFetchMode("substituted", FetchMode.JOIN);
		dc.setFetchMode("substitute", FetchMode.JOIN);
		dc.setFetchMode("role", FetchMode.JOIN);
		
		return substitutionFinder.getCountedResult(dc, pagination);
	}
	
    /**
     * Returns an AND group of the process, role, date and user-name filters. It expects
     * processDefId and roleId to be non-null, which prepareForm ensures by defaulting them to "*".
     */
    private GroupHibernateFilter buildFilters(Map<String, String> substitutionsDataMap, String userName, String displayType, LocalDate fromDate, Boolean onlyActive) {
        GroupHibernateFilter filters = new GroupHibernateFilter();
        filters.setLogicOperator(LogicOperator.AND);

        String processDefId = substitutionsDataMap.get("processDefId");
        String roleId = substitutionsDataMap.get("roleId");
        String substituted = substitutionsDataMap.get("substituted");
        String substitute = substitutionsDataMap.get("substitute");
        String startDate = substitutionsDataMap.get("startDate");
        String finishDate = substitutionsDataMap.get("finishDate");

        buildFilter(filters, SubstitutionProperty.PROCESSDEFID, processDefId);

        // The role filter is added only when a specific process and a specific role are both
        // given; for example, processDefId "*" with roleId "r1" ignores the role.
        if(!processDefId.equals("*") && !roleId.equals("*"))
            buildFilter(filters, SubstitutionProperty.ROLE_ID, roleId);
        
        // Date filters are added before the user branch so that the early return below still keeps
        // them.
        buildDateFilter(filters, startDate, finishDate, fromDate, onlyActive);

        if(displayType.equalsIgnoreCase(SubstitutionType.ALL.toString())) {
            buildFilter(filters, SubstitutionProperty.SUBSTITUTED_USERNAME, substituted);
            buildFilter(filters, SubstitutionProperty.SUBSTITUTE_USERNAME, substitute);
        } else {
            // With no name criteria, a non-ALL search shows substitutions where the user is on
            // either side, as an OR group.
            if(StringUtils.isBlank(substituted) && StringUtils.isBlank(substitute)) {
                GroupHibernateFilter groupHibernateFilter = new GroupHibernateFilter();
                groupHibernateFilter.setLogicOperator(LogicOperator.OR);
                groupHibernateFilter.addFilter(new SimpleHibernateFilter(SubstitutionProperty.SUBSTITUTED_USERNAME.getProperty(), userName, FilterOperator.EQ));
                groupHibernateFilter.addFilter(new SimpleHibernateFilter(SubstitutionProperty.SUBSTITUTE_USERNAME.getProperty(), userName, FilterOperator.EQ));
                filters.addFilter(groupHibernateFilter);

                return filters;
            }
            // A single blank side is filled with the current user unless the other side already
            // names them. For anna: "" / "bob" becomes anna / bob, while "" / "anna" stays blank /
            // anna and filters only on the substitute.
            if(StringUtils.isBlank(substituted) && !userName.equals(substitute))
                substituted = userName;

            if(StringUtils.isBlank(substitute) && !userName.equals(substituted))
                substitute = userName;

            buildFilter(filters, SubstitutionProperty.SUBSTITUTED_USERNAME, substituted);
            buildFilter(filters, SubstitutionProperty.SUBSTITUTE_USERNAME, substitute);
        }
        
        return filters;
    }

    /**
     * Parses the yyyy-MM-dd strings with Joda and compares them as epoch milliseconds of local
     * midnights in the default time zone. The lower bound comes from the period or from the start
     * date, whichever is later, and the finish date adds an upper bound on both ends.
     */
    private void buildDateFilter(GroupHibernateFilter filters, String sStartDate, String sFinishDate, LocalDate fromDate, Boolean onlyActive) {
    	
    	LocalDate startDate = null;
    	LocalDate finishDate = null;
    	if(StringUtils.isNotBlank(sStartDate)) {
    		startDate = new LocalDate(sStartDate);
        }
    	if(StringUtils.isNotBlank(sFinishDate)) {
        	finishDate = new LocalDate(sFinishDate);
        }
    	
    	// With a 30-day period, a start date 40 days back, or no start date, yields "finish is
    	// null or at least fromDate". A start date 10 days back falls to the else branch and
    	// yields "start at or after that date".
    	if (fromDate != null && (startDate == null || startDate.isBefore(fromDate))) {
            GroupHibernateFilter groupHibernateFilter = new GroupHibernateFilter(LogicOperator.OR);
            groupHibernateFilter.addFilter(new SimpleHibernateFilter(SubstitutionProperty.FINISH_DATE.getProperty(), null, FilterOperator.ISNULL));
            groupHibernateFilter.addFilter(new SimpleHibernateFilter(SubstitutionProperty.FINISH_DATE.getProperty(), fromDate.toDateTimeAtStartOfDay().getMillis(), FilterOperator.GE));
        	filters.addFilter(groupHibernateFilter);
    	} else {
    		if(startDate != null) {
    			filters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.START_DATE.getProperty(), startDate.toDateTimeAtStartOfDay().getMillis(), FilterOperator.GE));
    		}
    	}
    	// Using the next day's midnight with LT includes the whole finish day. Open-ended
    	// substitutions pass the finish check, but they still have to start before that midnight.
    	if(finishDate != null) {
    		GroupHibernateFilter groupHibernateFilter = new GroupHibernateFilter(LogicOperator.OR);
            groupHibernateFilter.addFilter(new SimpleHibernateFilter(SubstitutionProperty.FINISH_DATE.getProperty(), null, FilterOperator.ISNULL));
            groupHibernateFilter.addFilter(new SimpleHibernateFilter(SubstitutionProperty.FINISH_DATE.getProperty(), finishDate.plusDays(1).toDateTimeAtStartOfDay().getMillis(), FilterOperator.LT));
        	filters.addFilter(groupHibernateFilter);	
        	
        	filters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.START_DATE.getProperty(), finishDate.plusDays(1).toDateTimeAtStartOfDay().getMillis(), FilterOperator.LT));
    	}
    	if(BooleanUtils.isTrue(onlyActive)) {
    		// This is the last millisecond of today in the default time zone, which is tomorrow's
    		// midnight minus 1. A substitution finishing at any time today is active today, so its
    		// finish date is compared with today's midnight.
    		long endOfCurrentDay = new LocalDateTime().plusDays(1).toLocalDate().toDateTimeAtStartOfDay().getMillis() - 1;
    		
    		// Together with the OR group below, this keeps substitutions that started before the
    		// end of today and did not finish before today began.
    		filters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.START_DATE.getProperty(), endOfCurrentDay, FilterOperator.LT));
    		GroupHibernateFilter activeSubstitutionFilter = new GroupHibernateFilter(LogicOperator.OR);
    		activeSubstitutionFilter.addFilter(new SimpleHibernateFilter(SubstitutionProperty.FINISH_DATE.getProperty(), new LocalDate().toDateTimeAtStartOfDay().getMillis(), FilterOperator.GE));
    		activeSubstitutionFilter.addFilter(new SimpleHibernateFilter(SubstitutionProperty.FINISH_DATE.getProperty(), null, FilterOperator.ISNULL));
    		filters.addFilter(activeSubstitutionFilter);
    	}
    }
    
    /**
     * Blank or bare "*" values add no filter. Any other value containing "*" becomes a LIKE with
     * "%", so "jan*" becomes "jan%", and the rest get EQ. Non-String values always get an EQ
     * filter.
     */
    private void buildFilter(GroupHibernateFilter filters, SubstitutionProperty property, Object value){
        if(value instanceof String) {
    	    String stringValue = (String)value;
    		if(StringUtils.isNotBlank(stringValue)) {
                if (!stringValue.equals("*")) {
                    if (stringValue.contains("*")) {
                        stringValue = stringValue.replace("*", "%");
                        filters.addFilter(new SimpleHibernateFilter(property.getProperty(), stringValue, FilterOperator.LIKE));
                    } else {
                        filters.addFilter(new SimpleHibernateFilter(property.getProperty(), stringValue, FilterOperator.EQ));
                    }
                }
            }
        } else {
                filters.addFilter(new SimpleHibernateFilter(property.getProperty(), value, FilterOperator.EQ));
        }
    }
    
    /**
     * Checks the format of both dates first, so a malformed date is reported before any
     * comparison. Blank dates skip the order check, and equal dates pass because isBefore is
     * false.
     */
    private void validateDate(String sStartDate, String sFinishDate) {
    	validateDateFormat(sStartDate, true);
    	validateDateFormat(sFinishDate, false);
    	
    	if(StringUtils.isNotBlank(sStartDate) && StringUtils.isNotBlank(sFinishDate)) {
    		
    		LocalDateTime startDate = new LocalDateTime(sStartDate);
        	LocalDateTime finishDate = new LocalDateTime(sFinishDate);
        	
        	if(finishDate.isBefore(startDate)) {
        		throw new ServiceException(messageHelper.getMessage("substitution.finish.date.erlier.than.start"));
        	}
    	}
    }
    
    /**
     * IllegalFieldValueException extends IllegalArgumentException, so its catch must come first.
     * It reports a field value out of range, while other argument errors are reported as a bad
     * format with the YYYY-MM-DD pattern as message argument.
     */
    private void validateDateFormat(String date, boolean isStartDate) {
    	try {
    		if(StringUtils.isNotBlank(date)) {
				new LocalDateTime(date);
    		}
		} catch (IllegalFieldValueException e) {
			throw new ServiceException(messageHelper.getMessage(isStartDate ? "substitution.start.date.incorrect" : "substitution.finish.date.incorrect"), e);
		} catch (IllegalArgumentException i) {
			throw new ServiceException(messageHelper.getMessage(isStartDate ? "substitution.start.date.incorrectFormat" : "substitution.finish.date.incorrectFormat", new Object[] {"YYYY-MM-DD"}), i);
		} catch(Exception e) {
			throw new ServiceException(messageHelper.getMessage(isStartDate ? "substitution.start.date.incorrect" : "substitution.finish.date.incorrect"), e);
		}
    }
    
    /**
     * Treats a checkRight result of 0 for the system admin right as admin, and wraps database
     * errors in SubstitutionException naming the user.
     */
    private boolean isAdmin(String userName) {
    	try {
			return Authorization.checkRight(
					RightTreeBuilder.builder().system().admin().build(), 
					userName, false, false
					) == 0;
		} catch (SQLException e) {
			throw new SubstitutionException(messageHelper.getMessage("Blad_przy_sprawdzaniu_uprawnien_dla_uzytkownika", new Object[]{userName}), e);
		}
    }
    
    /**
     * Admins always get ALL. Others get the DELEGATION_TYPE parameter, for example "Ou", or ALL
     * when it is unset.
     */
    private static String getDisplayType(boolean adminMode) {
    	String displayType = SystemProperties.getString(DefinedSystemParameter.DELEGATION_TYPE);
    	if(displayType == null || adminMode) {
    		displayType = SubstitutionType.ALL.toString();
    	}
    	return displayType;
	}
    
    /**
     * Turns the SUBSTITUTIONS_PERIOD parameter into a cut-off date: 30 gives today minus 30 days,
     * and an unset parameter gives null, meaning no cut-off.
     */
    private static LocalDate getSubstitutionsPeriod() {
        Long period = SystemProperties.getLong(DefinedSystemParameter.SUBSTITUTIONS_PERIOD);
        if (period == null) {
            return null;
        }
        try	{
        	int days = period.intValue();
		    LocalDate date = new LocalDate();
			date = date.minusDays(days);
			return date;
		} catch(NumberFormatException e) {
			throw new ServiceException("Parametr SubstitutionsPeriod ma nieprawidłową wartość.");
		}
	}
    
    /**
     * Builds a new DTO rather than changing the argument, which must not be null. Process and role
     * default to "*", names and dates default to empty strings, and both flags default to false.
     */
    private SubstitutionFormDto prepareForm(SubstitutionFormDto substitutionFormDto) {
    	return SubstitutionFormDto.builder()
    			.processDefId(StringUtils.defaultString(substitutionFormDto.getProcessDefId(), "*"))
    			.roleId(StringUtils.defaultString(substitutionFormDto.getRoleId(), "*"))
    			.substitutedUsername(StringUtils.defaultString(substitutionFormDto.getSubstitutedUsername()))
    			.substituteUsername(StringUtils.defaultString(substitutionFormDto.getSubstituteUsername()))
    			.startDate(StringUtils.defaultString(substitutionFormDto.getStartDate()))
    			.finishDate(StringUtils.defaultString(substitutionFormDto.getFinishDate()))
    			.onlyActive(BooleanUtils.toBooleanDefaultIfNull(substitutionFormDto.getOnlyActive(), false))
    			.isSearch(BooleanUtils.toBooleanDefaultIfNull(substitutionFormDto.getIsSearch(), false))
    			.build();
    }
}
