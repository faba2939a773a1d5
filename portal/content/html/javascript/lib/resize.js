// Loaded by the properties page, which calls nothing from it: its layers keep their place when
// the window is resized.
