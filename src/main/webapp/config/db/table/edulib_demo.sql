create table edulib_demo
(
id varchar(50) not null,
no int null,
libraryid varchar(50) null,
itemtype varchar(50) null,
difficulty int null,
knowledgepoint varchar(1000) null,
body text null,
textbody text null,
candidate text null,
answer text null,
createdate datetime null,
lastmodifydate datetime null,
primary key (id)
)
