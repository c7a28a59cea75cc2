package com.draratra.app.data.remote.dto

/** A badge has the same key, name and description as a newly unlocked one. */
typealias BadgeDto = NewBadgeDto
