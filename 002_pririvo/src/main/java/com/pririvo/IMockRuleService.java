/*
 * Contract for holding mock rules: loading them, listing them, and finding the rule that applies
 * to a query string.
 */
package com.pririvo;

import com.pririvo.data.MockRule;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public interface IMockRuleService {
    List<MockRule> getMockRules();

    void loadMockRules() throws IOException;

    Optional<MockRule> findMockRule(String query);
}
