/*
 * Coordinates the mapper, the repository and the advanced-search variable lookup. saveDistinction
 * refuses a variable that is not an advanced-search variable of its view. updateDistinction copies
 * only the style and condition fields onto the existing row. The view-wide replace and delete each
 * run in one transaction.
 */
package com.valdador.pwfl.distinction;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.distinction.domain.Distinction;
import com.valdador.pwfl.distinction.exception.AdvanceSearchVariableNotFoundException;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class VariableDistinguishServiceImpl implements VariableDistinguishService {

    private final DistinctionEntityRepository distinctionsRepository;
    private final DistinctionMapper distinctionMapper;
    private final AdvanceSearchVariableService advanceSearchVariableService;

    @Override
    public List<VariableDistinguishTable> getDistinctions() {
        return distinctionsRepository.getAll();
    }

    @Override
    public long saveDistinction(final Distinction distinction) {
        // The entity is built first so that its text view id and variable id drive the lookup, and
        // the text id is parsed back with Long.parseLong.
        final VariableDistinguishTable distinguishTable = distinctionMapper.toEntity(distinction);

        Optional<AdvanceSearchVariableTable> advanceSearchVariableForView =
                advanceSearchVariableService.findAdvanceSearchVariableForView(Long.parseLong(distinguishTable.getViewId()), distinguishTable.getVariableId());

        // Nothing is saved when the variable is not an advanced-search variable of the view.
        if (advanceSearchVariableForView.isEmpty()) {
            throw new AdvanceSearchVariableNotFoundException(distinguishTable.getVariableId(), distinguishTable.getViewId());
        }

        return distinctionsRepository.save(distinguishTable);
    }

    @Override
    public void updateDistinction(final Distinction distinction, final long id) {
        // Throws DistinctionNotFoundException before anything is mapped when the id is unknown.
        VariableDistinguishTable distinctionToChange = distinctionsRepository.get(id);
        // The mapped entity serves only as a source of converted values. Its view id and variable
        // id are never copied, so an update keeps the row's view and variable.
        VariableDistinguishTable changedDistinction = distinctionMapper.toEntity(distinction);

        distinctionToChange.setVariableValue(changedDistinction.getVariableValue());
        distinctionToChange.setVariableFormat(changedDistinction.getVariableFormat());
        distinctionToChange.setVariableViewType(changedDistinction.getVariableViewType());
        distinctionToChange.setColor(changedDistinction.getColor());
        distinctionToChange.setBackgroundColor(changedDistinction.getBackgroundColor());
        distinctionToChange.setIcon(changedDistinction.getIcon());

        distinctionsRepository.update(distinctionToChange);
    }

    @Override
    public List<VariableDistinguishTable> getVariableDistinguishTablesForView(final long id) {
        return distinctionsRepository.getVariableDistinguishTablesForView(id);
    }

    @Override
    public VariableDistinguishTable getVariableDistinguish(final long id) {
        return distinctionsRepository.get(id);
    }

    @Override
    public void deleteVariableDistinguish(final long id) {
        // An unknown id throws DistinctionNotFoundException, so delete is never reached.
        final VariableDistinguishTable variableDistinguishTable = distinctionsRepository.get(id);

        distinctionsRepository.delete(variableDistinguishTable);
    }

    @Override
    @Transactional
    public void replaceDistinctionsForView(long viewId, List<Distinction> distinctions) {
        // All current rows of the view are removed first. An empty list therefore leaves the view
        // with no distinctions.
        getVariableDistinguishTablesForView(viewId)
            .forEach(distinctionsRepository::delete);

        // These saves go straight to the repository without the advanced-search check that
        // saveDistinction performs.
        distinctions.forEach(distinction -> distinctionsRepository.save(distinctionMapper.toEntity(distinction)));
    }

    @Override
    @Transactional
    public void deleteAllVariableDistinguishForView(long viewId) {
        getVariableDistinguishTablesForView(viewId)
            .forEach(distinctionsRepository::delete);
    }
}
