package com.pririvo.flowixsql.listeners

interface AppDisconnected: RunEvent
