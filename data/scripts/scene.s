; Record 0 of the other event scenes: picture 0 in the band, one line, back to stage 0 on the
; select key.
    setBackdrop 0
    showSceneText1a 160 line1
    clearMessages
    changeStage 0
line1: .text "An event scene."
