package ValvoTo;

class PatternMatcher {
}
