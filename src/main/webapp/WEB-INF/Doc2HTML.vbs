' Turns the uploaded Word document into filtered HTML beside it (run by wscript.exe; needs Word).
Set app = CreateObject("Word.Application")
app.Visible = False
Set doc = app.Documents.Open("@guid.doc", False, True)
doc.SaveAs "@guid.htm", 10
doc.Close False
app.Quit
