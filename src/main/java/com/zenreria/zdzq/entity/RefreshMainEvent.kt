package com.zenreria.zdzq.entity

/**
 * EventBus event: a new picture was saved, the main screen may refresh.
 */
class RefreshMainEvent
