; pp04_start.dat record 0: scene 1 has no picture (at most 123 bytes in all); the game draws
; this scene on white, in black.
    showSceneText1a 110 line1
    clearMessages
    changeStage 0
line1: .text "An event scene."
