package com.pririvo.flowixsql.listeners

interface MockTreeClearingEvent: RunEvent
