/*
 * Turns each Hibernate result row into a WfDocument by looking at the alias of each column. The
 * constructor indexes the class's DocumentClassIndex definitions by id, so that columns whose
 * alias starts with "idx" can be described with the name, type, choice values and order of their
 * index. transformList returns the list unchanged, so rows keep their query order.
 */
package com.valdador.pwfl.archive;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WfDocumentTransformer implements ResultTransformer {

    private static final Logger log = LoggerFactory
            .getLogger(WfDocumentTransformer.class);

    /**
     * Lookup from index id to definition, filled once in the constructor. If two definitions share
     * an id, the later one wins.
     */
    private Map<Long, DocumentClassIndex> indexMap;

    private Long documentClassId;

    public WfDocumentTransformer(List<DocumentClassIndex> indexes,
            Long documentClassId) {
        this.documentClassId = documentClassId;
        indexMap = new HashMap<>();
        for (DocumentClassIndex idx : indexes) {
            indexMap.put(idx.getId(), idx);
        }
    }

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        WfDocument document = new WfDocument();
        // Every row gets the class id passed to the constructor, since the row itself does not
        // carry one.
        document.setDocumentClassId(documentClassId);

        for (int i = 0; i < tuple.length; i++) {
            final String alias = aliases[i];
            final Object value = tuple[i];

            log.trace("alias: {}", alias);
            log.trace("value: {}", value);
            // The document version is copied from the file, so a row without a "filetab" column
            // leaves the version unset.
            if (alias.equals("filetab")) {
                document.setFile((WfFile) value);
                document.setVersion(document.getFile().getVersion());
            } else if (alias.equals("id")) {
                document.setId((Long) value);
            } else if (alias.equals("expired")) {
                // 0 means not expired, and any other value means expired. The column must map to
                // Integer, or the cast fails.
                Integer expired = (Integer) value;
                if (expired.equals(0)) {
                    document.setExpired(false);
                } else {
                    document.setExpired(true);
                }
            } else if (alias.equals("expiretion_date")) {
                // A null date leaves the expiration date unset rather than setting it to null.
                if (value != null) {
                    document.setExpirationDate((Date) value);
                }
            } else if (alias.startsWith("idx")) {
                // An alias of "idx00042" yields index id 42, whose definition must be present in
                // indexMap.
                Long idxId = readIdxId(alias);
                DocumentClassIndex dci = indexMap
                        .get(idxId);
                List<String> comboValues = null;
                // Choice values are stored as one string with one value per line. "Yes\nNo"
                // becomes ["Yes", "No"], and with no stored values the list stays null.
                if (dci.getValues() != null) {
                    comboValues = Arrays.<String> stream(
                            dci.getValues().split("\n")).toList();
                }
                document.addIndex(new IndexInfo(idxId, dci.getName(), value, dci.getType(),
                        comboValues, dci.getOrderId()));
            }    
        }
        return document;
    }

    /**
     * Takes the text after the "idx000" prefix as the number, so "idx0007" gives 7.
     */
    private Long readIdxId(String alias) {
        String sId = alias.split("idx000")[1];
        return Long.valueOf(sId);
    }

    public List transformList(List collection) {
        return collection;
    }

}
