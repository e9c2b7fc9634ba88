create table edu_exercise_config
(
id int identity not null,
userid int null,
librarylist text null,
librarynamelist text null,
retrievewhere text null,
retrievecount int null,
itemcount int null,
itemtype varchar(50) null,
difficulty int null,
knowledgepoint varchar(1000) null,
guid varchar(50) null,
title varchar(255) null,
firstdate varchar(20) null,
lastdate datetime null,
primary key (id)
)
