package com.pririvo.flowixsql.listeners

interface MockFilesReloadEvent: RunEvent
