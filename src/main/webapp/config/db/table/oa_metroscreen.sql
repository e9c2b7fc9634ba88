create table oa_metroscreen
(
id int identity not null,
pid int null,
unit int null,
name varchar(255) null,
no int null,
formobile int null,
favorite_id int null,
colcount int null,
rowcount_ int null,
primary key (id)
)
