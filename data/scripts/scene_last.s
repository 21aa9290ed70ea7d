; pilgr_meeting.dat record 0: scene 10, the chapter's last event scene. It ends without asking
; for a stage, so the scene fades out and the game goes on to the carry-over save (state 15).
    setBackdrop 0
    showSceneText1a 160 line1
    clearMessages
    halt 0
line1: .text "The chapter ends here."
