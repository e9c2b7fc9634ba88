create table oa_favorate_usergroup
(
id int identity not null,
favorateclass_id int null,
group_id int null,
primary key (id)
)
