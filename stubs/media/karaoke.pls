[playlist]
File1=http://${host}/media/list_song_1.wav
Title1=List Song 1
File2=http://${host}/media/list_song_2.wav
Title2=List Song 2
NumberOfEntries=2
Version=2
