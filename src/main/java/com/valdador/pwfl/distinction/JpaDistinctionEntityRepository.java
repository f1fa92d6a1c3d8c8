/*
 * Storage contract for distinction rows keyed by Long, adding a lookup by view id to the CRUD
 * operations.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.support.CRUDRepository;

import java.util.List;

interface JpaDistinctionEntityRepository extends CRUDRepository<VariableDistinguishTable, Long>  {
    List<VariableDistinguishTable> findByViewId(Long id);
}
