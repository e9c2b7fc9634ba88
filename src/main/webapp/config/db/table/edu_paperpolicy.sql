create table edu_paperpolicy
(
id int identity not null,
pid int null,
guid varchar(50) null,
name varchar(255) null,
summary varchar(1000) null,
unit int null,
userid int null,
courseid int null,
isleaf int null,
isvalidate int null,
showorder int null,
disabled int null,
librarylist text null,
knowledgepoint text null,
typeconfig text null,
totalscore numeric(18,2) null,
realtotalscore numeric(18,2) null,
passscore numeric(18,2) null,
createdate datetime null,
lastmodifydate datetime null,
primary key (id)
)
