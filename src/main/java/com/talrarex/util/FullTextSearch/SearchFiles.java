/*
 * Runs full-text queries against Lucene index directories and turns the hits into Document result
 * objects. Search parses a phrase, adding a default fuzzy similarity, then queries each listed
 * directory with no hit limit. For each hit it builds a result, optionally with a content excerpt
 * around the first occurrence of the phrase or of one of its words. searchTop and
 * highlightBestFragments work as a pair for one document class. The first records each hit's
 * internal index id in a TopDocuments map keyed by physical id; the second reopens that class's
 * index, checks that the id still points at the same physical id, and stores highlighted fragments
 * on the matching file data. Every reader a method opens is closed in a finally block before that
 * method returns.
 */
package com.talrarex.util.FullTextSearch;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.FullTextSearch.meta.SearchMeta;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.store.FSDirectory;
import org.springframework.util.Assert;

@Log4j
public class SearchFiles {

    /**
     * Looked up once when the class loads; openIndexReader uses it to turn a document class id
     * into an index path.
     */
    private static final DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
    /**
     * Characters kept on each side of a match's start in an excerpt; when no match is found, the
     * excerpt is the first OFFSET * 2 = 180 characters instead.
     */
    private static final Integer OFFSET = 90;

    private SearchFiles() {
    }

    /**
     * @deprecated Use {@link SearchFiles#Search(java.util.List, java.lang.String, com.talrarex.util.FullTextSearch.meta.SearchMeta)}
     */
    @Deprecated(since = "4.2", forRemoval = true)
    public static List<Document> Search(List<String> indexDirectories, String field, String question) throws Exception {
        // Wraps the bare question in a SearchMeta with content excerpts switched on, so callers of
        // this overload always get excerpts.
        SearchMeta meta = new SearchMeta();
        meta.setPhrase(question);
        meta.setShowContent(true);
        return Search(indexDirectories, field, meta);
    }

    /**
     * The phrase must be non-null and non-blank after trimming, otherwise Spring's Assert throws
     * IllegalArgumentException. A directory that fails to open, a failing searcher or a failing
     * hit is logged and skipped, so a partial list can come back. Results are appended directory
     * by directory in the given order and are not re-sorted by score across directories.
     */
    public static List<Document> Search(List<String> indexDirectories, String field, SearchMeta meta) throws Exception {
        String question = meta.getPhrase();
        Assert.notNull(question, "[Assertion failed] - this argument is required; it must not be null");
        question = question.trim();
        Assert.isTrue(StringUtils.isNotEmpty(question.trim()), "[Assertion failed] - this expression must be true");

        // Keeps the trimmed phrase without the fuzzy suffix added below; excerpt matching in
        // processContent searches the stored content for this text.
        String sourcePhrase = new String(question);
        List<Document> results = new ArrayList<>();
        log.info("**************com.talrarex.util.FullTextSearch SearchFiles.Search BEGIN********************");

        // append a default fuzzy similarity unless the phrase already ends with one
        Pattern p = Pattern.compile("~\\d+(\\.\\d{1,2})?$");
        Matcher m = p.matcher(question);
        // Skips the suffix when the phrase already ends with "~", with a similarity such as
        // "~0.5" or with a distance such as "~2". Otherwise "invoice" becomes "invoice~0.7". The last-character check relies on
        // the phrase being non-empty, which the assertion above guarantees.
        if (!m.find() && question.charAt(question.length() - 1) != '~') {
            question = question + "~0.7";
        }

        // A parse error in the phrase is not caught here and propagates to the caller.
        QueryParser parser = new QueryParser(field, new StandardAnalyzer());
        Query query = parser.parse(question);

        log.info("Searching for: " + question);

        List<IndexSearcher> searchers = new ArrayList<>();
        List<DirectoryReader> readers = new ArrayList<>();

        // Readers are collected as they open so the finally block can close each one even if
        // searching throws.
        try {
            for (String indexDirectoryPath : indexDirectories) {
                try {
                    FSDirectory directory = FSDirectory.open(Paths.get(indexDirectoryPath));
                    DirectoryReader reader = DirectoryReader.open(directory);
                    IndexSearcher searcher = new IndexSearcher(reader);
                    searchers.add(searcher);
                    readers.add(reader);
                } catch (IOException ex) {
                    log.error("Failed to open index directory: " + indexDirectoryPath, ex);
                }
            }

            long startTime = new Date().getTime();

            for (IndexSearcher searcher : searchers) {
                try {
                    // Integer.MAX_VALUE asks Lucene for every matching document rather than a
                    // top-N page.
                    TopDocs topDocs = searcher.search(query, Integer.MAX_VALUE);
                    ScoreDoc[] hits = topDocs.scoreDocs;
                    log.info("Found:" + hits.length + " matching documents in searcher");
                    StoredFields storedFields = searcher.storedFields();

                    for (ScoreDoc scoreDoc : hits) {
                        try {
                            org.apache.lucene.document.Document luceneDocument = storedFields.document(scoreDoc.doc);
                            float score = scoreDoc.score;
                            // The caller's showContent flag decides whether an excerpt is built
                            // for each hit.
                            results.add(createResultDocument(luceneDocument, score, sourcePhrase, meta.isShowContent()));
                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                        }
                    }
                } catch (Exception ex) {
                    log.error("Error searching in index", ex);
                }
            }

            long finishTime = new Date().getTime();
            log.info("Search time: " + (finishTime - startTime) + " ms");
            log.info("Found total:" + results.size() + " matching documents");

        } finally {
            for (DirectoryReader reader : readers) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.error("Error closing reader", e);
                }
            }
        }

        log.info("**************com.talrarex.util.FullTextSearch SearchFiles.Search END********************");
        return results;
    }

    /**
     * Copies the three stored id fields and the score. When content is requested, it stores "brak"
     * for absent or blank stored content and an excerpt otherwise; when content is not requested,
     * it stores an empty string.
     */
    private static Document createResultDocument(org.apache.lucene.document.Document luceneDocument, float score, String phrase, boolean showContent) {
        Document document = new Document();
        document.setScore(score);
        document.setPhysicalId(luceneDocument.get("physical_id"));
        document.setDocumentId(luceneDocument.get("document_id"));
        document.setTypeId(luceneDocument.get("type_id"));

        if (showContent) {
            String sourceContent = luceneDocument.get("content");
            if (sourceContent == null || StringUtils.isEmpty(sourceContent.trim())) {
                document.setContent("brak");
            } else {
                document.setContent(processContent(sourceContent, phrase));
            }
        } else {
            document.setContent("");
        }
        return document;
    }

    /**
     * Picks the text to locate: the whole phrase if the content contains it (a case-sensitive
     * check), else the first word of the phrase that the content contains, else the whole phrase.
     * It then finds that text case-insensitively. Example: in 500-character content with a match
     * at 200, the excerpt is substring(110, 290). With a match at 40 it is substring(0, 130), and
     * with a match at 450 it is substring(360, 500).
     */
    private static String processContent(String content, String phrase) {
        List<String> phrases = splitAfterSpaces(phrase);
        String result = content;
        String tempPhrase = phrase;

        if (!result.contains(tempPhrase)) {
            for (String s : phrases) {
                if (result.contains(s)) {
                    tempPhrase = s;
                    break;
                }
            }
        }

        int position = result.toLowerCase().indexOf(tempPhrase.toLowerCase());
        // A match at position 0, or no match, falls to the else branch, which keeps the first 180
        // characters or the whole content if that is shorter.
        if (position > 0 && position < result.length()) {
            int offsetBefore, offsetAfter;

            if (position < OFFSET) {
                offsetBefore = 0;
            } else {
                offsetBefore = position - OFFSET;
            }

            // The end is measured from the match's start, not its end, so a long phrase can be cut
            // off at the excerpt's edge.
            if (result.length() - (position) < OFFSET) {
                offsetAfter = result.length();
            } else {
                offsetAfter = position + OFFSET;
            }
            result = result.substring(offsetBefore, offsetAfter);
        } else if (OFFSET * 2 < result.length()) {
            result = result.substring(0, (OFFSET * 2));
        }
        return result;
    }

    /**
     * Splits the phrase into words at single spaces, for example "red car" gives ["red", "car"].
     * Each pass of the outer loop removes the text up to and including the first space; the loop
     * stops after a pass that finds no space.
     */
    private static List<String> splitAfterSpaces(String phrase) {
        List<String> phrases = new ArrayList<>();
        String tempPhrase = phrase;
        boolean splited = true;

        while (splited) {
            splited = false;

            for (int i = 0; i < tempPhrase.length(); i++) {
                if (tempPhrase.charAt(i) == ' ') {
                    phrases.add(tempPhrase.substring(0, i + 1).trim());
                    tempPhrase = tempPhrase.substring(i + 1);
                    splited = true;
                    break;
                } else if (!tempPhrase.contains(" ")) {
                    phrases.add(tempPhrase);
                    break;
                }
            }
        }
        return phrases;
    }

    /**
     * Queries the "content" field of the document class's index for at most n hits. Unlike Search,
     * it adds no fuzzy suffix. The returned total comes from Lucene's hit count and can exceed the
     * number of documents returned. The recorded index id is Lucene's internal id, which is only
     * meaningful for the index as this reader saw it.
     */
    public static TopDocuments searchTop(Long documentClassId, String searchPhrase, int n) throws Exception {
        IndexReader reader = openIndexReader(documentClassId);
        try {

            IndexSearcher searcher = new IndexSearcher(reader);
            QueryParser parser = new QueryParser("content", new StandardAnalyzer());
            Query query = parser.parse(searchPhrase);
            TopDocs docs = searcher.search(query, n);
            Document[] documents = new Document[docs.scoreDocs.length];
            StoredFields storedFields = searcher.storedFields();

            for (int i = 0; i < documents.length; i++) {
                ScoreDoc scoreDoc = docs.scoreDocs[i];
                // Loading only the three id fields avoids reading the stored content, which this
                // method does not need.
                Set<String> fieldToLoad = new HashSet<>(Arrays.asList("physical_id", "document_id", "type_id"));
                org.apache.lucene.document.Document doc
                        = storedFields.document(scoreDoc.doc, fieldToLoad);
                Document document = new Document();
                document.setIndexId(scoreDoc.doc);
                document.setScore(scoreDoc.score);
                document.setPhysicalId(doc.get("physical_id"));
                document.setDocumentId(doc.get("document_id"));
                document.setTypeId(doc.get("type_id"));
                documents[i] = document;
            }
            // The TopDocuments constructor drops documents whose physical id is not numeric, so
            // the map can hold fewer entries than the hits found.
            return new TopDocuments(query, documents, docs.totalHits.value);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                log.error("", e);
            }
        }
    }

    /**
     * Builds a highlighter that wraps matched terms of the "content" field in <b> tags.
     * SimpleHTMLEncoder escapes the rest of the text as HTML, and SimpleFragmenter cuts the text
     * into fragments of about 50 characters.
     */
    private static Highlighter getHighlighter(Query query) {
        QueryScorer scorer = new QueryScorer(query, "content");
        Formatter formatter = new SimpleHTMLFormatter("<b>", "</b>");
        Fragmenter fragmenter = new SimpleFragmenter(50);
        Highlighter highlighter = new Highlighter(formatter, new SimpleHTMLEncoder(), scorer);
        highlighter.setTextFragmenter(fragmenter);
        return highlighter;
    }

    /**
     * Meant to run after searchTop on the same document class. It matches each data item by
     * LFileId against the physical-id keys, and errors on single items are logged and skipped. A
     * null query, as in TopDocuments.EMPTY, returns before any index is opened.
     */
    public static void highlightBestFragments(Long documentClassId, TopDocuments documents, List<ExtendedDocumentData> documentsData) throws Exception {
        Query query = documents.getQuery();
        if (query == null) {
            return;
        }
        IndexReader reader = openIndexReader(documentClassId);
        try {
            IndexSearcher searcher = new IndexSearcher(reader);
            StandardAnalyzer analyzer = new StandardAnalyzer();
            // Rewriting against the searcher expands multi-term queries such as fuzzy ones into
            // concrete terms, which QueryScorer needs to find matches in the text.
            Highlighter highlighter = getHighlighter(query.rewrite(searcher));
            StoredFields storedFields = searcher.storedFields();

            for (ExtendedDocumentData documentData : documentsData) {
                try {
                    Document doc = documents.getDocument(documentData.getLFileId());
                    if (doc != null && storedFields != null) {
                        org.apache.lucene.document.Document indexedDoc = storedFields.document(doc.getIndexId());
                        // The internal id may point to a different document if the index changed
                        // since searchTop, so the physical id is compared before highlighting.
                        if (!StringUtils.equals(doc.getPhysicalId(), indexedDoc.get("physical_id"))) {
                            continue;
                        }
                        String content = indexedDoc.get("content");
                        // Up to four best fragments are joined with " ... " into a single string.
                        String[] best = highlighter.getBestFragments(analyzer, "content", content, 4);
                        documentData.setIndexBestFragment(StringUtils.join(best, " ... "));
                    }
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                log.error("", e);
            }
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown class and IllegalStateException when indexing
     * is off for it. The caller owns the returned reader and must close it.
     */
    private static IndexReader openIndexReader(Long documentClassId) throws IOException {
        DocumentClass documentClass = documentClassService.get(documentClassId);
        if (documentClass == null) {
            throw new IllegalArgumentException("Document class [" + documentClassId + "] not found");
        }
        if (!documentClass.isIndexing()) {
            throw new IllegalStateException("Indexing in document class ["
                    + documentClass + "] is not enabled");
        }

        FSDirectory directory = FSDirectory.open(Paths.get(documentClass.getIndexPath()));
        return DirectoryReader.open(directory);
    }

    /**
     * Holds the parsed query, Lucene's total hit count and the returned documents keyed by numeric
     * physical id; if two documents share a physical id, the later one replaces the earlier.
     */
    public static class TopDocuments {

        /**
         * Its null query makes highlightBestFragments return without doing anything.
         */
        public static final TopDocuments EMPTY = new TopDocuments(null, new Document[0], 0L);
        private final Query query;
        private final long total;
        private final Map<Long, Document> documents = new HashMap<>();

        public TopDocuments(Query query, Document[] documents, long total) {
            this.query = query;
            this.total = total;

            for (Document doc : documents) {
                try {
                    // Long.valueOf throws NumberFormatException for a null or non-numeric id; such
                    // documents are logged and left out of the map.
                    this.documents.put(Long.valueOf(doc.getPhysicalId()), doc);
                } catch (NumberFormatException e) {
                    log.error("", e);
                }
            }
        }

        public Query getQuery() {
            return query;
        }

        public long getTotal() {
            return total;
        }

        /**
         * Returns the map's live values view in hash order, not score order.
         */
        public Collection<Document> getDocuments() {
            return documents.values();
        }

        public Document getDocument(Long id) {
            return documents.get(id);
        }

        public Long[] getDocumentsFileIds() {
            return documents.keySet().toArray(new Long[0]);
        }

        /**
         * Copies the index score onto each data item whose LFileId matches a stored physical id;
         * other items are left unchanged.
         */
        public void map(List<ExtendedDocumentData> documentsData) {
            for (ExtendedDocumentData document : documentsData) {
                Document doc = documents.get(document.getLFileId());
                if (doc != null) {
                    document.setIndexScore(doc.getScore());
                }
            }
        }
    }
}
