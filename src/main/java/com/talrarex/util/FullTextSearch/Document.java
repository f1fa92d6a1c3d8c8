/*
 * A mutable bean, with Lombok-generated getters, setters and a no-argument constructor, that holds
 * identifiers, text content and a float score. Equality and hashing both rest on physicalId alone,
 * so two instances with the same physicalId but different content or score count as one in
 * hash-based collections.
 */
package com.talrarex.util.FullTextSearch;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class Document {
	private @Getter @Setter String physicalId;
	private @Getter @Setter String documentId;
	private @Getter @Setter String typeId;
	private @Getter @Setter int indexId;
	private @Getter @Setter String content;
	private @Getter @Setter float score;

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only physicalId feeds the hash, which keeps it consistent with equals; a null id hashes
		// to 31.
		result = prime * result + ((physicalId == null) ? 0 : physicalId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Document other = (Document) obj;
		// Two instances whose physicalId is null are equal.
		if (physicalId == null) {
			if (other.physicalId != null)
				return false;
		} else if (!physicalId.equals(other.physicalId))
			return false;
		return true;
	}
	
}
