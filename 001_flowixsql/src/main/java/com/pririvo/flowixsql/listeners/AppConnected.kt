package com.pririvo.flowixsql.listeners

interface AppConnected: RunEvent
