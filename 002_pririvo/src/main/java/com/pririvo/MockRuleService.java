/*
 * Keeps an in-memory list of mock rules read from YAML files, each rule optionally backed by CSV
 * rows, under a root directory. Event-bus events keep the list in sync: client-ready triggers a
 * full load, path changes trigger partial reloads, and include/exclude events toggle rules. Each
 * loaded rule is checked by MockRuleValidator. Ids of failures are collected in corruptedList,
 * which sendLoaded uses to filter the ids it publishes in a LoadedMockEvent before clearing it.
 * findMockRule picks enabled rules whose condition occurs in the query, and appendMockRuleToFile
 * writes recorded rules back as YAML plus a numbered CSV.
 */
package com.pririvo;

import com.pririvo.data.CsvRow;
import com.pririvo.data.MockRule;
import com.pririvo.events.ClientReadyEvent;
import com.pririvo.events.EventBus;
import com.pririvo.events.ExcludeMocksEvent;
import com.pririvo.events.IncludeMocksEvent;
import com.pririvo.events.LoadedMockEvent;
import com.pririvo.events.MockErrorMessageEvent;
import com.pririvo.events.NotificationEvent;
import com.pririvo.events.PathChangedEvent;
import com.pririvo.fs.CsvRowsParser;
import com.pririvo.fs.CsvRowsWriter;
import com.pririvo.fs.FSUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MockRuleService implements IMockRuleService {

    private static final Logger LOGGER = Logger.getLogger(MockRuleService.class.getName());

    private final Path mockRulePath;
    /**
     * CopyOnWriteArrayList lets the unsynchronized getMockRules and switchMocks iterate over a
     * snapshot while synchronized loads clear and refill the list, without
     * ConcurrentModificationException.
     */
    private final List<MockRule> mockRules;
    /**
     * Ids of rules that failed validation in the current load or reload cycle; sendLoaded reads it
     * and then empties it.
     */
    private final List<UUID> corruptedList;
    private final YAMLMapper mapper;
    private final EventBus eventBus;

    public MockRuleService(Path mockRulePath, EventBus eventBus) {
        this.mockRulePath = mockRulePath;
        this.mapper = new YAMLMapper();
        // Empty strings for object-valued properties become null, and null creator properties fail
        // deserialization. With line splitting disabled, long conditions are written on one YAML
        // line when appending.
        this.mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        this.mapper.enable(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES);
        this.mapper.disable(YAMLGenerator.Feature.SPLIT_LINES);
        this.mockRules = new CopyOnWriteArrayList<>();
        this.corruptedList = new CopyOnWriteArrayList<>();
        this.eventBus = eventBus;
        // The handlers that throw checked exceptions are wrapped by Throwing.throwable. Including
        // mocks republishes the loaded list through enableMocks, while excluding only flips the
        // flags.
        this.eventBus.subscribe(ClientReadyEvent.class, Throwing.throwable(e -> this.loadMockRules()));
        this.eventBus.subscribe(PathChangedEvent.class, Throwing.throwable(e -> this.reloadMockRules(e.dirs(), e.yamls(), e.csvs())));
        this.eventBus.subscribe(IncludeMocksEvent.class, Throwing.throwable(e -> this.enableMocks(e.ids())));
        this.eventBus.subscribe(ExcludeMocksEvent.class, e -> this.switchMocks(e.ids(), false));
    }

    @Override
    public List<MockRule> getMockRules() {
        // Returns a new unmodifiable list holding only the enabled rules.
        return this.mockRules.stream().filter(MockRule::isEnabled).toList();
    }

    private void enableMocks(List<UUID> ids) throws IOException {
        this.switchMocks(ids, true);
        sendLoaded();
    }

    /**
     * Ids with no loaded rule are ignored; every rule whose id is in the list is switched.
     */
    private void switchMocks(List<UUID> ids, boolean enabled) {
        this.mockRules.forEach(mr -> {
            if (ids.contains(mr.getId())) {
                mr.setEnabled(enabled);
                LOGGER.info(String.format("Mock %s switched, enabled = %s", mr.getId(), enabled));
            }
        });
    }

    /**
     * The path may be a YAML file or a directory; directories are walked recursively, so nested
     * YAML files load too. sourceFile is set before loadCsv because the CSV name is resolved
     * against the YAML file's directory. Rules that fail validation are left out of the result,
     * and only their ids are recorded.
     */
    private List<MockRule> loadMockRulesFromPath(Path path) throws IOException {
        List<MockRule> loaded = new ArrayList<>();
        // Load the YAML files
        if (FSUtils.isExistingYamlFile(path)) {
            try {
                LOGGER.finest("file: " + path);
                JavaType type = mapper.getTypeFactory().constructCollectionType(List.class, MockRule.class);
                List<MockRule> rawMockRules = mapper.readValue(path.toFile(), type);
                for (MockRule mockRule : rawMockRules) {
                    mockRule.setSourceFile(path);
                    this.loadCsv(mockRule);
                    if (this.validate(mockRule)) {
                        loaded.add(mockRule);
                    } else {
                        this.corruptedList.add(mockRule.getId());
                    }
                }
                LOGGER.fine("Loaded mock data from path: " + path);
            } catch (MismatchedInputException e) {
                LOGGER.severe("Yaml file is incorrect " + path);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        // If it's a directory, recursively traverse it
        if (Files.isDirectory(path)) {
            try (Stream<Path> paths = Files.list(path)) {
                // Files.list yields only direct children, so the recursive call handles deeper
                // levels; its IOException is routed through Throwing.throwable.
                paths.forEach(Throwing.throwable(p -> loaded.addAll(this.loadMockRulesFromPath(p))));
            }
        }
        return loaded;
    }

    /**
     * If the CSV cannot be found, the rows are left as they were and the problem is only logged,
     * leaving the validator to judge the rule.
     */
    private void loadCsv(MockRule mockRule) {
        String csvFile = mockRule.getCsvFile();
        if (csvFile != null) {
            LOGGER.finest("csvFile: " + csvFile);
            CsvRowsParser csvRowsParser = new CsvRowsParser();
            Path pathFound = FSUtils.resolve(mockRule.getSourceFile().getParent(), Path.of(csvFile));
            if (pathFound == null) {
                LOGGER.severe(String.format("csvFile %s not found\n", csvFile));
                return;
            }
            List<CsvRow> rows = csvRowsParser.parse(pathFound);
            mockRule.setRows(rows);
        }
    }

    /**
     * A new validator is used per call. On rejection, a MockErrorMessageEvent with the rule id and
     * messages is published, and publishing can throw JsonProcessingException.
     */
    private boolean validate(MockRule mockRule) throws JsonProcessingException {
        ValidationResult result = new MockRuleValidator().validate(mockRule);
        if (result.notAccepted()) {
            eventBus.publish(new MockErrorMessageEvent(mockRule.getId(), result.errors()));
            return false;
        }
        return true;
    }

    @Override
    public synchronized void loadMockRules() throws IOException {
        if (!Files.exists(this.mockRulePath) || !Files.isDirectory(this.mockRulePath)) {
            Files.createDirectory(this.mockRulePath);
        }
        try (Stream<Path> paths = Files.list(this.mockRulePath)) {
            this.mockRules.clear();
            paths.forEach(Throwing.throwable(path -> this.mockRules.addAll(this.loadMockRulesFromPath(path))));
            this.sendLoaded();
        }
    }


    /**
     * <pre>
     * There are some cases when yaml/csv files can be added/modified/removed
     * 1. When user adds new yaml/csv files - in this case mocks directories will be changed -> I need add new mock rules
     * 2. User can remove some yaml/csv files - in this case I cannot just reload mocks from yaml/csv files
     *    Because some existing mock rules can derive from other yaml/csv files. This mocks should be unchanged
     * 3. User can create some yaml that refers to one csv file and remove it
     *    In this case I cannot understand that yaml was removed but the rest mocks that derive from other files should be unchanged
     *    So the parent directories of removed yaml files are loaded again
     * 4. User can update yaml/csv files - in this case I need reload only these files
     * </pre>
     *
     * @param dirs  directories that was changed
     * @param yamls yaml files that was changed
     * @param csvs  csv files that was changed
     * @throws IOException when it fails to read file
     */
    public synchronized void reloadMockRules(List<Path> dirs, List<Path> yamls, List<Path> csvs) throws IOException {
        // The case (1)
        for (Path path : dirs) {
            // Case (1): every YAML under each new directory is loaded and appended to the current
            // rules.
            this.mockRules.addAll(this.loadMockRulesFromPath(path));
        }
        // The case (3)
        yamls
                .stream()
                .filter(p -> !Files.exists(p))
                .map(Path::getParent)
                .distinct()
                .forEach(Throwing.throwable(path -> this.mockRules.addAll(this.loadMockRulesFromPath(path))));
        // The case (4)
        List<Path> csvFilesAlreadyWasUpdated = this.reloadYamlFiles(yamls, csvs);
        // reloadYamlFiles returns the resolved CSV paths of the rules it just reloaded, so those
        // CSVs are not read a second time below.
        LOGGER.finest("already updated csv files: " + csvFilesAlreadyWasUpdated);
        // Keeps changed CSVs that still exist and were not already reloaded through their YAML;
        // their rules get fresh rows in place.
        List<Path> csvFiles = csvs.stream()
                .filter(file -> FSUtils.isExistingCsvFile(file) && !csvFilesAlreadyWasUpdated.contains(file))
                .toList();
        LOGGER.finest("csv files for updating: " + csvFiles);
        this.reloadCsvFiles(csvFiles);
        // Remove mocks which are invalidated
        LOGGER.finest("mockRules: " + this.mockRules.size());
        // Must run before sendLoaded, which clears corruptedList. Rules whose reload failed
        // validation are dropped here, so they vanish from the list rather than keep stale data.
        this.mockRules.removeIf(mr -> this.corruptedList.contains(mr.getId()));
        LOGGER.finest("mockRules after removeIF: " + this.mockRules.size());
        this.sendLoaded();
    }

    /**
     * A rule is matched when any changed path contains its csvFile text. For example, csvFile
     * "data.csv" matches "/m/sub/data.csv", and also "/m/olddata.csv". Rules whose new rows fail
     * validation are marked corrupted for the caller to remove.
     */
    private void reloadCsvFiles(List<Path> csvFiles) throws IOException {
        if (csvFiles.isEmpty()) {
            return;
        }
        List<MockRule> mrWhereCsvWasUpdated = this.mockRules
                .stream()
                .filter(mr -> mr.getCsvFile() != null)
                .filter(mr -> csvFiles.stream().map(Path::toString).anyMatch(fName -> fName.contains(mr.getCsvFile())))
                .toList();
        LOGGER.finest("mockRules which contains updated csv files: " + mrWhereCsvWasUpdated);
        for (MockRule mockRule : mrWhereCsvWasUpdated) {
            this.loadCsv(mockRule);
            if (!this.validate(mockRule)) {
                this.corruptedList.add(mockRule.getId());
            }
        }
    }

    /**
     * Rules not sourced from a changed YAML are kept unchanged. The changed YAML files are
     * re-read, and a deleted file re-reads as empty, which is how its rules disappear. The list is
     * then rebuilt from reloaded plus kept rules through a HashSet, so rules equal under
     * MockRule.equals collapse and the original order is not kept.
     */
    private List<Path> reloadYamlFiles(List<Path> yamlFiles, List<Path> csvFiles) throws IOException {
        Set<Path> yamlFilesForReloading = new HashSet<>();
        List<MockRule> wouldNotModified = this.mockRules.stream()
                .filter(mr -> !yamlFiles.contains(mr.getSourceFile()))
                .toList();
        Set<Path> yamlFilesWithCSVChanged = Collections.emptySet();
        // When no loaded mock derives from the changed yaml files but csv files were changed,
        // the yaml files next to the first csv file that refer to any changed csv file are reloaded
        if (wouldNotModified.size() == this.mockRules.size() && !csvFiles.isEmpty()) {
            // Only the directory of the first changed CSV is scanned, and a YAML qualifies if its
            // text contains any changed CSV file name.
            try (Stream<Path> fileStream = Files.list(csvFiles.get(0).getParent())) {
                yamlFilesWithCSVChanged = fileStream
                        .filter(FSUtils::isExistingYamlFile)
                        .filter(yaml -> {
                            return csvFiles.stream().anyMatch(csv -> {
                                try {
                                    return Files
                                            .readString(yaml)
                                            .contains(csv.getFileName().toString());
                                } catch (IOException e) {
                                    // The filter lambda cannot throw checked exceptions, so a read
                                    // failure is rethrown unchecked.
                                    throw new RuntimeException(e);
                                }
                            });
                        })
                        .collect(Collectors.toSet());
            }
        }
        // Clear all mock rules
        this.mockRules.clear();
        // Reload loaded rules
        List<Path> loadedCsvFiles = new ArrayList<>();
        // A YAML listed both as changed and as referring to a changed CSV is reloaded only once,
        // thanks to the set.
        yamlFilesForReloading.addAll(yamlFiles);
        yamlFilesForReloading.addAll(yamlFilesWithCSVChanged);
        Set<MockRule> newMocks = new HashSet<>();
        for (Path yamlFile : yamlFilesForReloading) {
            List<MockRule> loaded = this.loadMockRulesFromPath(yamlFile);
            List<Path> loadedCsv = loaded
                    .stream()
                    .filter(mr -> mr.getCsvFile() != null)
                    .map(mr -> mr.getSourceFile().getParent().resolve(mr.getCsvFile()))
                    .toList();
            loadedCsvFiles.addAll(loadedCsv);
            newMocks.addAll(loaded);
        }
        newMocks.addAll(wouldNotModified);
        this.mockRules.addAll(newMocks);
        return loadedCsvFiles;
    }

    /**
     * Publishes the ids of all current rules except corrupted ones, then clears corruptedList so
     * the next cycle starts empty.
     */
    private void sendLoaded() throws IOException {
        LOGGER.finest("updated corrupted list: " + this.corruptedList);
        List<UUID> loaded = this.mockRules
                .stream()
                .map(MockRule::getId)
                .filter(id -> !this.corruptedList.contains(id))
                .toList();
        this.eventBus.publish(new LoadedMockEvent(loaded));
        this.corruptedList.clear();
    }

    /**
     * Rules whose condition starts with "set " in any case are not recorded. When rows exist, the
     * first unused CSV name is picked: for "rec.yaml" with "rec.yaml_1.csv" present,
     * "rec.yaml_2.csv" is written. csvFile is set to that bare name so loadCsv later resolves it
     * next to the YAML. I/O failures are logged, not thrown.
     */
    public void appendMockRuleToFile(Path recordingFile, MockRule mockRule) {
        // TODO what if sql = SET TRANSACTION...
        if (mockRule.getCondition().toLowerCase().startsWith("set ")) {
            LOGGER.finest("SET was ignored");
            return;
        }
        try {
            List<CsvRow> rows = mockRule.getRows();
            if (rows != null && !rows.isEmpty()) {
                int i = 0;
                String csvFileName;
                Path csvFile;
                do {
                    i++;
                    csvFileName = String.format("%s_%d.csv", recordingFile.getFileName(), i);
                    csvFile = recordingFile.getParent().resolve(csvFileName);
                } while (Files.exists(csvFile));
                mockRule.setCsvFile(csvFileName);
                new CsvRowsWriter().write(mockRule, csvFile);
            }

            try (FileWriter fileWriter = new FileWriter(recordingFile.toFile(), StandardCharsets.UTF_8, true)) {
                // Each rule is written as a one-element YAML list. Stripping the leading "---"
                // document marker lets repeated appends extend one sequence instead of starting
                // new documents.
                String str = this.mapper.writeValueAsString(List.of(mockRule)).replaceFirst("^---", "");
                fileWriter.append(str);
            }

            LOGGER.info(String.format("appending mock <%s> to file %s",
                    StringUtils.crop(mockRule.getCondition(), 100), recordingFile));
        } catch (IOException e) {
            LOGGER.severe(e.getMessage());
        }
    }

    /**
     * Comparison is a case-insensitive substring test. Condition "select * from users" matches
     * "SELECT * FROM users WHERE id=1". With several matches, a notification with the query
     * cropped to 25 characters is published, and the first match in list order is returned. A
     * publish failure is rethrown unchecked.
     */
    @Override
    public synchronized Optional<MockRule> findMockRule(String query) {
        List<MockRule> foundList = this.mockRules.stream()
                .filter(mr -> mr.isEnabled() && query.toLowerCase().contains(mr.getCondition().toLowerCase()))
                .toList();
        if (foundList.size() > 1) {
            String message = String.format("Query '%s' matches more than one mock. The first match has been applied.", StringUtils.crop(query, 25));
            try {
                this.eventBus.publish(new NotificationEvent(message, false));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        } else if (foundList.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(foundList.get(0));
    }
}
