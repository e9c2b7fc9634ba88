create table edu_libraryclass
(
id int identity not null,
pid int null,
guid varchar(50) null,
name varchar(255) null,
summary varchar(1000) null,
unit int null,
userid int null,
isleaf int null,
showorder int null,
disabled int null,
createdate datetime null,
lastmodifydate datetime null,
primary key (id)
)
