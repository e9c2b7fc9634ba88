create table oa_mygroup
(
id numeric(18,0) not null,
pid int null,
name varchar(255) null,
fullname varchar(1000) null,
shortname varchar(255) null,
code varchar(255) null,
groupcode varchar(255) null,
no int null,
unit int null,
userid int null,
homepage int null,
bz varchar(255) null,
primary key (id)
)
