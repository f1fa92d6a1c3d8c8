/*
 * Manages replacement records stored through ReplacementRepository and adds localized names read
 * from the XPDL packages held by XpdlPackageManager. The listing methods load every record of a
 * process definition and turn each into a read DTO with a translated variable name, then sort and
 * page in memory. Saving first validates the required fields and resolves the type text against
 * UserInfoType, ignoring case. It refuses a process, variable and type triple that already exists.
 * The replacement mode comes from the process data, and the variable list comes straight from the
 * process's data fields in the XPDL.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.service;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dao.ReplacementRepository;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.ReplacementType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.NewReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReadReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementTypeDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.process.dto.VariableDto;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service("replacementService")
@Transactional
@Provides(ReplacementService.class)
public class ReplacementServiceImpl extends EditableServiceImpl<Replacement, Long, ReplacementRepository>
		implements ReplacementService {

	/**
	 * Shared singleton of loaded XPDL packages, used both to build translation keys and to read
	 * data fields.
	 */
	private final XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
	@Autowired
	private ProcessDataService processDataService;

	/**
	 * Setter injection stores the repository in the inherited dao field, which every query in this
	 * class goes through.
	 */
	@Autowired
	public void setDao(ReplacementRepository dao) {
		this.dao = dao;
	}

	@Override
	public Replacement getReplacement(String processDefId, String variableId, UserInfoType type) {
		// All three properties must match. validateReplacement treats a null result as meaning no
		// such record exists.
		DetachedCriteria criteria = DetachedCriteria.forClass(Replacement.class);
		criteria.add(Restrictions.eq("processDefId", processDefId));
		criteria.add(Restrictions.eq("variableId", variableId));
		criteria.add(Restrictions.eq("type", type));
		return dao.findOne(criteria);
	}

	@Override
	public ReplacementDto toDto(Replacement replacement) {
		// A translator is built per call from the thread's current locale, so names follow the
		// language of the request.
		I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());
		ReplacementDto dto = ReplacementDto.from(replacement);
		// The label key is built from the lower-cased enum name, e.g. a constant ABC would give
		// changeuser.replacement.type.abc.
		dto.setType(MessageHelper.getMessage("changeuser.replacement.type." + replacement.getType().name().toLowerCase()));
		Package pack = xpdlPackageManager.getPackageByProcessDefinitionId(replacement.getProcessDefId());
		// If no loaded package holds the process, the raw ids are shown instead of translated
		// names and the gap is logged.
		if (pack != null) {
			com.talrarex.parser.wrapper.Process processTranslationKey =
					XpdlKey.forPackage(pack.getId()).forProcess(replacement.getProcessDefId());
			dto.setProcessName(xpdlTranslator.getString(processTranslationKey.getKey()));
			// The data field key extends the process key, so the variable name is looked up within
			// that process.
			dto.setVariableName(xpdlTranslator.getString(processTranslationKey.forDataField(replacement.getVariableId()).getKey()));
		} else {
			log.error("Cannot find package for process {}", replacement.getProcessDefId());
			dto.setProcessName(replacement.getProcessDefId());
			dto.setVariableName(replacement.getVariableId());
		}

		return dto;
	}

	@Override
	public List<Replacement> findByProcessDefId(String processDefId) {
		// Offset 0 with Integer.MAX_VALUE as the cap fetches every record of the process. This
		// method is also the loader for the cache in VariableReplacementServiceImpl.
		return dao.findByProperty("processDefId", processDefId, 0, Integer.MAX_VALUE);
	}

	@Override
	public List<ReadReplacementDto> getReplacementVariables(String processDefId, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		// A null or empty sortBy falls back to variableId. An unknown value falls through to the
		// variableName ordering in getComparator.
		sortBy = StringUtils.defaultIfEmpty(sortBy, "variableId");
		DetachedCriteria dc = DetachedCriteria.forClass(Replacement.class);
		dc.add(Restrictions.eq("processDefId", processDefId));
		// Every matching row is loaded before sorting and paging, because sort keys such as the
		// translated name and the type label exist only on the DTO.
		Stream<ReadReplacementDto> stream = dao.findByCriteria(dc).stream()
				.map(this::toReadReplacementDto)
				.sorted(getComparator(sortBy, sortDirection));
		// Example: start 20 and limit 10 over 35 sorted rows returns rows 21 to 30. A start past
		// the end yields an empty list.
		if (start != null) {
			stream = stream.skip(start);
		}
		if (limit != null) {
			stream = stream.limit(limit);
		}
		return stream.collect(Collectors.toList());
	}

	@Override
	public List<ReadReplacementDto> getReplacementVariables(String processDefId, String sortBy, SortDirection sortDirection) {
		return getReplacementVariables(processDefId, null, null, sortBy, sortDirection);
	}

	@Override
	public long getReplacementVariablesCount(String processDefId){
		DetachedCriteria dc = DetachedCriteria.forClass(Replacement.class);
		dc.add(Restrictions.eq("processDefId", processDefId));
		// Counts the same set that getReplacementVariables pages over, so callers can pair the two
		// for paging.
		return dao.countByCriteria(dc);
	}

	@Override
	public Long saveReplacement(NewReplacementDto replacementDto) {
		// Validation runs first, so invalid or duplicate input throws IllegalArgumentException and
		// nothing is saved.
		validateReplacement(replacementDto);

		Replacement replacement = Replacement.from(replacementDto);
		return dao.save(replacement);
	}

	@Override
	public ReplacementTypeDto getReplacementType(String processDefId) {
		// Reads the processReplacementVarType entry of the process data for this definition.
		String processReplacementVarType = processDataService.getProcessData(processDefId, "", "processReplacementVarType").toUpperCase();

		// The first value that matches while ignoring case wins. Anything unmatched falls back to
		// ALL.
		ReplacementType replacementType = Arrays.stream(ReplacementType.values())
				.filter(type -> type.getValue().equalsIgnoreCase(processReplacementVarType))
				.findFirst()
				.orElse(ReplacementType.ALL);

		return ReplacementTypeDto.from(replacementType);
	}

	@Override
	public List<VariableDto> getVariables(String processDefId) {
		// Builds one VariableDto per XPDL data field of the process and orders them by name,
		// ignoring case.
		return getDataFields(processDefId).stream()
				.map(VariableDto::new)
				.sorted(Comparator.comparing(variableDto -> variableDto.getVariableName().toLowerCase()))
				.collect(Collectors.toList());
	}

	@Override
	public void deleteReplacementVariables(String processDefId){
		// Null offset and limit are passed to the query. The records are then deleted one by one
		// inside the class-level transaction.
		List<Replacement> replacementVarsToDelete = dao.findByProperty("processDefId", processDefId, null, null);
		for (Replacement replacement : replacementVarsToDelete) {
			dao.delete(replacement);
		}
	}

	/**
	 * Follows the same translation path as toDto, but only the variable name is localized here.
	 */
	private ReadReplacementDto toReadReplacementDto(Replacement replacement){
		I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());
		ReadReplacementDto dto = ReadReplacementDto.from(replacement);
		dto.setType(MessageHelper.getMessage("changeuser.replacement.type." + replacement.getType().name().toLowerCase()));
		Package pack = xpdlPackageManager.getPackageByProcessDefinitionId(replacement.getProcessDefId());
		if (pack != null) {
			dto.setVariableName(xpdlTranslator.getString(XpdlKey.forPackage(pack.getId())
					.forProcess(replacement.getProcessDefId())
					.forDataField(replacement.getVariableId())
					.getKey()));
		} else {
			log.error("Cannot find package for process {}", replacement.getProcessDefId());
			dto.setVariableName(replacement.getVariableId());
		}
		return dto;
	}

	private List<DataField> getDataFields(String processDefId ){
		return getWorkflowProcess(processDefId).getDataFields().toElements();
	}

	/**
	 * Resolves the package id, then the package, then the process definition inside that package.
	 */
	private WorkflowProcess getWorkflowProcess(String processDefId){
		String packageId = xpdlPackageManager.getPackageIdByProcessDefinitionId(processDefId);
		Package pack = xpdlPackageManager.getPackage(packageId);
		return pack.getWorkflowProcess(processDefId);
	}

	private Comparator<? super ReadReplacementDto> getComparator(String sortBy, SortDirection sortDirection) {
		Comparator<ReadReplacementDto> comparator;
		// A switch on a null String would throw, but getReplacementVariables always defaults
		// sortBy before calling this.
		switch (sortBy) {
			case "variableId":
				comparator = Comparator.comparing(ReadReplacementDto::getVariableId);
				break;
			case "type":
				comparator = Comparator.comparing(ReadReplacementDto::getType);
				break;
			case "variableName":
			default:
				// variableName and any unrecognised key sort by the lower-cased variable name, so
				// letter case does not affect the order.
				comparator = Comparator.comparing(readReplacementDto -> readReplacementDto.getVariableName().toLowerCase());
		}
		// Only ASC keeps the natural order. Any other direction, null included, reverses it.
		comparator = sortDirection == SortDirection.ASC ? comparator : comparator.reversed();
		return comparator;
	}

	private void validateReplacement(NewReplacementDto replacement) {
		// Spring Assert throws IllegalArgumentException, so failed checks reach callers the same
		// way as the type and duplicate errors below.
		Assert.hasText(replacement.getProcessDefId(),
				"[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
		Assert.hasText(replacement.getVariableId(), MessageHelper.getMessage("changeuser.replacement.adding.error.emptyparam"));
		Assert.notNull(replacement.getType(), MessageHelper.getMessage("changeuser.replacement.adding.error.emptyparam"));

		// The type text is compared with enum constant names ignoring case, so a lower-case
		// spelling of a constant is accepted.
		UserInfoType userInfoType = Arrays.stream(UserInfoType.values())
				.filter(type -> type.name().equalsIgnoreCase(replacement.getType()))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(MessageHelper.getMessage("Wprowadzono_nieprawidlowy_typ")));

		// Blocks a second record with the same process, variable and type. The same variable may
		// still carry several different types.
		if (getReplacement(replacement.getProcessDefId(), replacement.getVariableId(), userInfoType) != null) {
			throw new IllegalArgumentException(MessageHelper.getMessage("changeuser.replacement.adding.warning"));
		}
	}

}
