; op_demo.dat record 0: event scene 0 (ramCode, run in state 9), played from the screen in the
; briefing room. The picture shows in the 80-pixel band at y sceneY (69 unless setSceneY
; changes it) minus the interpreter's backdropScroll (0); text lines are drawn at the y given, and
; clearMessages waits for the select key.
    setBackdrop 0           ; show picture 0 (record 1)
    showSceneText1a 30 line0
    showSceneText1a 160 line1
    showSceneText1a 176 line2
    clearMessages
    changeStage 0           ; back to stage 0
line0: .text "Event scene 0"
line1: .text "A recorded briefing plays."
line2: .text "Press select to go back."
