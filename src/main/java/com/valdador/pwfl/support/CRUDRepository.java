package com.valdador.pwfl.support;

import java.io.Serializable;
import java.util.List;

/**
 * Interfejs repozytorium do operacji CRUD.
 *
 * @param <T> Typ encji.
 * @param <PK> Typ identyfikatora.
 */
public interface CRUDRepository<T, PK extends Serializable> {

	 /**
	  * Returns the entity with the given identifier; the behaviour for an unknown id is left to
	  * the implementation.
	  */
	 T get(PK id);

	 List<T> getAll(String... joins);

	 void delete(T type);

	 PK save(T type);

	 void update(T type);
}
