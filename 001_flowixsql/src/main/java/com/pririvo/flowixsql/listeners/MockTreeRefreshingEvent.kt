package com.pririvo.flowixsql.listeners

interface MockTreeRefreshingEvent: RunEvent
