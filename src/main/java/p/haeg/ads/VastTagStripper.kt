package p.haeg.ads

// Replaces the whole matched block with an empty string
internal val VastTagStripper: (MatchResult) -> CharSequence = { matchedResult ->
    matchedResult.value.replace(matchedResult.value, "")
}
