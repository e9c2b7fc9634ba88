create table oa_homepage
(
id int identity not null,
unit int null,
templateid int null,
enabled int null,
primary key (id)
)
