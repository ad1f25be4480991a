package com.pririvo.flowixsql.listeners

interface StringMessageEvent: MessageEvent<String>
