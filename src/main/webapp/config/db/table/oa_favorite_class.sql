create table oa_favorite_class
(
id int identity not null,
pid int null,
owner int null,
name varchar(255) null,
no int null,
primary key (id)
)
