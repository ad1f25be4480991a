package com.pririvo.flowixsql.listeners

interface TraceTreeRefreshingEvent: RunEvent
