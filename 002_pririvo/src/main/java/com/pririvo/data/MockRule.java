/*
 * Mock rule holding a condition, a status, field descriptions and CSV rows, whose identity is the
 * id alone, as equals and hashCode compare only that. JSON reading requires an id; rows, source
 * file and enabled flag stay out of JSON, and fields and csvFile are left out when empty. The
 * declared equals, hashCode and toString take the place of the Lombok-generated ones.
 */
package com.pririvo.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class MockRule implements Cloneable {

    private UUID id;
    private String condition;

    private String transactionState = "I";
    /**
     * Empty by default, so emptyResult and isSelect are both false until a status is set.
     */
    private String status = "";
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private List<MockField> fields;
    @JsonIgnore
    private List<CsvRow> rows;
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private String csvFile;

    @JsonIgnore
    private Path sourceFile;
    @JsonIgnore
    private boolean enabled = true;

    public boolean emptyResult() {
        // True when the status ends in a zero count after one or two numbers: "SELECT 0" and
        // "INSERT 0 0" match, "INSERT 0 5" does not.
        return status.matches(".+\\s0") || status.matches(".+\\s\\d+\\s0");
    }

    @JsonIgnore
    public boolean isSelect() {
        return status.startsWith("SELECT");
    }

    public MockRule() {
        // Used when a rule is created in code; Jackson reads JSON through the annotated
        // constructor below instead.
        this.id = UUID.randomUUID();
    }

    @JsonCreator
    public MockRule(@JsonProperty(required = true, value = "id") UUID id) {
        this.id = id;
    }

    @Override
    public MockRule clone() throws CloneNotSupportedException {
        MockRule mockRule = (MockRule) super.clone();
        // Copies the lists so adding or removing in the clone leaves the original alone; the
        // elements themselves stay shared.
        if (fields != null) mockRule.setFields(new ArrayList<>(fields));
        if (rows != null) mockRule.setRows(new ArrayList<>(rows));
        return mockRule;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        MockRule mockRule = (MockRule) o;
        return Objects.equals(id, mockRule.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return String.format("id={ %s }, fields={ %s }, rows={ %s }",
                id,
                fields == null ? null : fields.stream().map(MockField::toString).collect(Collectors.joining(",")),
                rows == null ? null : rows.stream().map(CsvRow::toString).collect(Collectors.joining(","))
        );
    }
}
