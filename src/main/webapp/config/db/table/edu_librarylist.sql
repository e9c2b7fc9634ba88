create table edu_librarylist
(
id varchar(50) not null,
pid int null,
code varchar(255) null,
name varchar(255) null,
summary varchar(1000) null,
unit int null,
userid int null,
courseid int null,
isleaf int null,
showorder int null,
disabled int null,
provider varchar(255) null,
copyright varchar(255) null,
ver varchar(50) null,
createdate datetime null,
lastmodifydate datetime null,
primary key (id)
)
