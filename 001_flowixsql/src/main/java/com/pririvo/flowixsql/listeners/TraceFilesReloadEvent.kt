package com.pririvo.flowixsql.listeners

interface TraceFilesReloadEvent: RunEvent
