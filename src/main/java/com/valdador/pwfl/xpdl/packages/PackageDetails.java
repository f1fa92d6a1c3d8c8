package com.valdador.pwfl.xpdl.packages;

import com.talrarex.parser.XpdlParser;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;

/**
 * What is kept about one opened version of an XPDL package: its key (id and version), upload time,
 * package-level participant ids, the details of its processes and its translations, read once when
 * the package is opened. Equal to the {@link PackageDetailsKey} of the same id and version, so it
 * can be looked up by key.
 */
@Getter
public class PackageDetails extends PackageDetailsKey {

    private final LocalDateTime uploadTime;
    private final Set<String> participantsIds;
    private final List<ProcessDetails> processDetails;
    @Getter(lombok.AccessLevel.NONE)
    private final Map<String, String> rawTranslations;

    public PackageDetails(Package pkg, LocalDateTime uploadTime, List<ProcessDetails> processDetails) {
        super(pkg.getId(), pkg.getInternalVersion());
        this.uploadTime = uploadTime;
        List<Participant> participants = pkg.getParticipants().toElements();
        this.participantsIds = participants.stream().map(XMLCollectionElement::getId).collect(Collectors.toSet());
        this.processDetails = processDetails;
        this.rawTranslations = XpdlParser.parse(pkg);
    }

    /**
     * The package's translation entries; empty when the package holds none.
     */
    public Optional<Map<String, String>> getRawTranslations() {
        if (rawTranslations == null || rawTranslations.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(rawTranslations);
    }

    public Map<String, String> findAllTranslations() {
        return rawTranslations != null ? rawTranslations : Collections.emptyMap();
    }
}
