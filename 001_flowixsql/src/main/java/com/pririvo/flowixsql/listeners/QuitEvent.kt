package com.pririvo.flowixsql.listeners

interface QuitEvent: MessageEvent<String>
