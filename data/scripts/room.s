; Record 0 of the other stage files: the player on tile (4,4), facing down; nothing else.
    setPlayerTile 4 4
    setPlayerFrame 0
    halt 0
