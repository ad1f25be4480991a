/*
 * Holds one mock, which Jackson writes as id, condition, transactionState, status, fields and
 * csvFile in that order, leaving out nulls and the ignored path and state values. The
 * constructor's status is split into statusTag and statusCount, and the status getter rebuilds the
 * written text from them. copy builds a new instance with its own field list, while applyFrom
 * overwrites this one in place.
 */
package com.pririvo.flowixsql.data

import com.pririvo.flowixsql.crop
import com.pririvo.flowixsql.data.serialization.ConditionConverter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(value = ["id", "condition", "transactionState", "status", "fields", "csvFile"])
class Mock(
    var id: UUID,
    @get:JsonSerialize(converter = ConditionConverter::class)
    var condition: String,
    var transactionState: String = "I",
    status: String?,
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    var fields: MutableList<Field> = mutableListOf(),
    var csvFile: String? = null,
    @field:JsonIgnore
    var mockPath: String,
    @field:JsonIgnore
    var mockFileName: String,
    @field:JsonIgnore
    var state: MockState,
) {
    /**
     * First space-separated word, e.g. "INSERT 0 5" gives "INSERT"; a null status gives an empty
     * tag.
     */
    @JsonIgnore
    var statusTag: String = status?.split(" ")?.first() ?: ""

    /**
     * Set only when status ends in a space and digits, e.g. "UPDATE 3" gives "3" and the getter
     * rebuilds "UPDATE 3"; "BEGIN" gives "".
     */
    @JsonIgnore
    var statusCount: String = if (status != null && status.matches("^.+\\s\\d+$".toRegex()))
        status.split(" ").last() else ""

    /**
     * Fixed at construction, while fullMockPath follows later changes to mockPath or mockFileName;
     * equals compares both.
     */
    @JsonIgnore
    val startFullMockPath = fullMockPath

    // INSERT is rendered as "INSERT 0 <count>"; LOAD, BEGIN and ROLLBACK carry no count
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    val status: String
        get() = when (statusTag) {
            "INSERT" -> "$statusTag 0 $statusCount"
            "" -> ""
            "LOAD" -> statusTag
            "BEGIN" -> statusTag
            "ROLLBACK" -> statusTag
            else -> "$statusTag $statusCount"
        }

    @get:JsonIgnore
    val fullMockPath: Path
        get() = Paths.get(mockPath, mockFileName)

    /**
     * Passes the rebuilt status, which the new instance splits again; each field goes through its
     * own copy().
     */
    fun copy(): Mock {
        return Mock(
            id, condition, transactionState, status, fields.map { it.copy() }.toMutableList(),
            csvFile, mockPath, mockFileName, state
        )
    }

    /**
     * Copies tag and count rather than status, since status derives from them; the fields list is
     * shared, and startFullMockPath keeps its starting value.
     */
    fun applyFrom(mock: Mock) {
        this.id = mock.id
        this.condition = mock.condition
        this.transactionState = mock.transactionState
        this.statusCount = mock.statusCount
        this.statusTag = mock.statusTag
        this.fields = mock.fields
        this.csvFile = mock.csvFile
        this.mockPath = mock.mockPath
        this.mockFileName = mock.mockFileName
        this.state = mock.state
    }

    override fun toString(): String = condition.crop(100)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Mock

        if (state != other.state) return false
        if (id != other.id) return false
        if (condition != other.condition) return false
        if (transactionState != other.transactionState) return false
        if (fields != other.fields) return false
        if (csvFile != other.csvFile) return false
        if (mockPath != other.mockPath) return false
        if (mockFileName != other.mockFileName) return false
        if (status != other.status) return false
        if (fullMockPath != other.fullMockPath) return false
        if (startFullMockPath != other.startFullMockPath) return false

        return true
    }

    /**
     * Uses only id, which equals also checks, so equal mocks share a hash.
     */
    override fun hashCode() = id.hashCode()
}
